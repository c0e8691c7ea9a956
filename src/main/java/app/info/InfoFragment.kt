/*
 * Shows a subtitle string and an image whose resource ids come from the fragment's arguments.
 * newInstance stores both ids in a Bundle, onCreateView inflates the layout, and onViewCreated
 * reads the ids back to fill the TextView and ImageView it finds by id.
 */
package app.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.resources.ResourceIds
import app.resources.ViewIds

class InfoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Passes false for attachToRoot because the fragment manager attaches the returned view to
        // the container itself.
        return inflater.inflate(ResourceIds.fragmentInfo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set subtitle text from arguments
        arguments?.getInt(ARG_SUBTITLE_RES_ID)?.let { resId ->
            val subtitleView = requireView().findViewById<TextView>(ViewIds.subtitle)
            subtitleView.text = getString(resId)
        }

        // Set image from arguments
        arguments?.getInt(ARG_IMAGE_RES_ID)?.let { resId ->
            val imageView = requireView().findViewById<ImageView>(ViewIds.image)
            imageView.setImageResource(resId)
        }
    }

    companion object {
        private const val ARG_SUBTITLE_RES_ID = "subtitle_res_id"
        private const val ARG_IMAGE_RES_ID = "image_res_id"

        /**
         * The ids go into the arguments Bundle, which the fragment keeps when it is recreated, so
         * onViewCreated can read them again.
         */
        fun newInstance(subtitleResId: Int, imageResId: Int): InfoFragment {
            val fragment = InfoFragment()
            val args = Bundle().apply {
                putInt(ARG_SUBTITLE_RES_ID, subtitleResId)
                putInt(ARG_IMAGE_RES_ID, imageResId)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
