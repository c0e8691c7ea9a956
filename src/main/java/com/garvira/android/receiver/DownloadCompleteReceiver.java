/*
 * Opens the book screen for the document given to the one-argument constructor whenever a
 * broadcast arrives, without reading the intent. The no-argument constructor leaves that document
 * null.
 */
package com.garvira.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvira.android.models.Document;
import com.garvira.android.utils.IntentFactory;

public class DownloadCompleteReceiver extends BroadcastReceiver
{
	private Document document;
	
	public DownloadCompleteReceiver(Document document)
	{
		super();
		this.document = document;
	}
	
	public DownloadCompleteReceiver()
	{
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		context.startActivity(IntentFactory.forBook(context, document.book));
	}
}
