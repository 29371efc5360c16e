package app.ui;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads some data from the internet when run, and invokes
 * {@link DownloadListener#onDownloaded(byte[])} when the download is finished.
 */
public class DownloadTask implements Runnable {
	/**
	 * Callback for the result of one run; it is never invoked when the task was built without a
	 * listener.
	 */
	public interface DownloadListener {
        /**
         * Invoked on the thread that created the task when the data has been downloaded.
         * Informs the listener of the downloaded bytes.  The byte[] is null if the 
         * download failed.
         */
		void onDownloaded(byte[] bytes);
	}
	
	private final String url, body;
	private DownloadListener listener;
	private Handler handler;
	
    public DownloadTask(String url, String body) {
        this.url = url;
        this.body = body;
    }

	/**
	 * new Handler() binds to the Looper of the calling thread, so this constructor must run on a
	 * thread that has one. The two-argument form sets no listener or handler, so run() reports
	 * nothing.
	 */
	public DownloadTask(String url, String body, DownloadListener listener) {
        this.url = url;
        this.body = body;
		this.listener = listener;
		this.handler = new Handler();
	}
	
	@Override
	public void run() {
		byte[] bytes = null;
		HttpURLConnection connection = null;
		try {
			URL uri = new URL(url);
			// Thread.interrupted() also clears the flag. Each check aborts before the next
			// blocking step, and the listener then receives null.
			if (Thread.interrupted()) throw new InterruptedException();

			connection = (HttpURLConnection)uri.openConnection();
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(20000);
            // Any non-null body, even an empty one, makes this a POST. Writing the body sends the
            // request, so connect() is only called for GET.
            connection.setRequestMethod(body == null ? "GET" : "POST");
            connection.setDoInput(true);
            if (body != null) connection.setDoOutput(true);
            if (body != null) {
		        OutputStream os = connection.getOutputStream();
		        os.write(body.getBytes());
		        os.flush();
		        os.close();
		    } else {
		        connection.connect();
		    }
            if (Thread.interrupted()) throw new InterruptedException();

			// Every failure while reading is swallowed here and leaves bytes null. This includes
			// the IOException that getInputStream throws for an HTTP error status.
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Read until the end of the stream; a single read may return fewer bytes than requested
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
				}
				in.close();
				bytes = out.toByteArray();
			} catch (Exception e) {
			}
			if (Thread.interrupted()) throw new InterruptedException();

			connection.disconnect();
			connection = null;
		} catch (MalformedURLException e) {
			Log.e("DownloadTask", "MalformedURLException", e);
		} catch (IOException e) {
			Log.e("DownloadTask", "IOException", e);
		} catch (InterruptedException e) {
			// Drops data that was already read, so an interrupted task always reports null.
			bytes = null;
			Log.d("DownloadTask", "InterruptedException", e);
		} finally {
			// Non-null only when an exception skipped the disconnect above.
			if (connection != null) connection.disconnect();
		}
		
		// handler is non-null whenever listener is, because only the three-argument constructor
		// sets either of them.
		if (listener != null) {
			final byte[] received = bytes;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDownloaded(received);
				}
			});
		}
	}
}
