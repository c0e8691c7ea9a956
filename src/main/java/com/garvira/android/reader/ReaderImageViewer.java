/*
 * Displays an image passed as raw bytes in the "imageData" intent extra and closes when the image
 * is tapped.
 */
package com.garvira.android.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garvira.android.R;
import androidx.appcompat.app.AppCompatActivity;

public class ReaderImageViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reader_image_viewer);

        byte[] imageData = getIntent().getByteArrayExtra("imageData");
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        ImageView imageView = (ImageView)findViewById(R.id.imageView);
        // If the bytes cannot be decoded the bitmap is null, so the screen stays blank and has no
        // tap-to-close handler.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
