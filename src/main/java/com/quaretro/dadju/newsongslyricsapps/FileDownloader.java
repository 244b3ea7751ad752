/*
 * Runs one download for each queued request on the service's worker thread. It opens an HTTP
 * connection and rejects replies outside 2xx and MIME types on the request's list. It then streams
 * the body to the target file and broadcasts progress after each chunk. report builds every
 * broadcast with the three string extras copied from the request; send sends it as built, and
 * sendError adds ERROR_MESSAGE. A successful DOWNLOADED broadcast also forwards the request's
 * AUTOPLAY flag and AUTOPLAY_INTENT.
 */
package com.quaretro.dadju.newsongslyricsapps;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH on its worker thread and reports DOWNLOADING, PROGRESS,
 * then DOWNLOADED or ERROR through local broadcasts. Every report carries FROM_URI, TO_PATH and the
 * AUDIO_CACHE_FILENAME that the request was tagged with.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null){
			return;
		}
		String fromUri=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI");
		String toPath=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.TO_PATH");
		String accept=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes=intent.getStringArrayListExtra("com.quaretro.dadju.newsongslyricsapps.extra.UNACCEPTABLE_MIME_TYPES");

		// DOWNLOADING goes out before the connection is opened, so listeners hear of the request
		// even when it fails at once.
		send(intent,"com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.DOWNLOADING");
		HttpURLConnection connection=null;
		File file=new File(toPath);
		try {
			connection=(HttpURLConnection) new URL(fromUri).openConnection();
			if (accept!=null){
				connection.setRequestProperty("Accept",accept);
			}
			// getResponseCode sends the request. Any code outside 200 to 299 ends here with an
			// ERROR such as "HTTP 404 Not Found", before any file is opened for writing.
			int code=connection.getResponseCode();
			if (code<200 || code>=300){
				sendError(intent,"HTTP "+code+" "+connection.getResponseMessage());
				return;
			}
			String type=connection.getContentType();
			if (type!=null && unacceptableTypes!=null){
				// Only the media type is compared: "Text/HTML; charset=UTF-8" becomes "text/html".
				// Lowercasing uses Locale.US, so the list must hold lowercase entries to match.
				String mimeType=type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableTypes.contains(mimeType)){
					sendError(intent,"Unacceptable MIME type "+mimeType);
					return;
				}
			}
			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long total=connection.getContentLength();
			long progress=0;
			byte[] buffer=new byte[65536];
			try (InputStream in=connection.getInputStream(); OutputStream out=new FileOutputStream(file)) {
				// read returns -1 at the end of the stream. Each chunk of up to 65536 bytes is
				// written before the running count is broadcast, so PROGRESS_BYTES never exceeds
				// what has been written.
				for (int n=in.read(buffer); n>=0; n=in.read(buffer)){
					out.write(buffer,0,n);
					progress+=n;
					Intent progressIntent=report(intent,"com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.PROGRESS");
					progressIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.PROGRESS_BYTES",progress);
					progressIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.TOTAL_BYTES",total);
					LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
				}
			}
			Intent doneIntent=report(intent,"com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.DOWNLOADED");
			doneIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY",
					intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY",false));
			PendingIntent playIntent=intent.getParcelableExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY_INTENT");
			doneIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY_INTENT",playIntent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(doneIntent);
		} catch (IOException e) {
			// A partial file is not kept.
			file.delete();
			// The message is the exception's toString, its class name followed by its message, for
			// failures in connecting, reading or writing.
			sendError(intent,e.toString());
		} finally {
			// disconnect runs on every path, including the early returns after an HTTP or MIME
			// error.
			if (connection!=null){
				connection.disconnect();
			}
		}
	}

	private Intent report(Intent request, String action){
		Intent brIntent=new Intent(action);
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A request extra that is absent is copied as null, so every broadcast carries all three
		// keys.
		for (String extra : new String[]{"FROM_URI","TO_PATH","AUDIO_CACHE_FILENAME"}){
			String key="com.quaretro.dadju.newsongslyricsapps.extra."+extra;
			brIntent.putExtra(key,request.getStringExtra(key));
		}
		return brIntent;
	}

	private void send(Intent request, String action){
		LocalBroadcastManager.getInstance(this).sendBroadcast(report(request,action));
	}

	private void sendError(Intent request, String message){
		Intent brIntent=report(request,"com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.ERROR");
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.ERROR_MESSAGE",message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(brIntent);
	}
}
