/*
 * Lets the user type a first name, fetch a birthday song page for that name, pull the audio link
 * out of its HTML, save the audio to a BirthdaySong folder and open PlaySongActivity with the
 * saved path. The Next click checks the network and the name, then CreateVideo queues a Volley
 * POST, and SongPageListener either posts a not-found message to LinkDownloadHandler or starts
 * DownloadFileFromURL. All steps share the SongName, pDialog, intent and finalfile fields, so each
 * step reads the state the previous one left. An interstitial ad that is loaded when the download
 * ends is shown first, and the player opens when it is dismissed.
 */
package com.dallelix.birthdaysongwithname;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Second_Song_Maker extends AppCompatActivity {
    ImageView imgBack;
    EditText edtName;
    TextView txtNext;
    /**
     * Holds the BirthdaySong folder during the download, then the full mp3 path that is handed to
     * the player.
     */
    public File finalfile;
    public String SongName = "", SongURL = "http://www.1happybirthday.com/play_song.php?name=" + SongName;
    Intent intent;
    private ProgressDialog pDialog;
    /**
     * A Handler built with no Looper binds to the thread that creates it, and the activity is
     * built on the main thread, so messages are handled there and may show toasts; onCreate
     * replaces it with another on the same thread.
     */
    private Handler handle_link_download = new LinkDownloadHandler();
    /**
     * Loaded once in fbAdinIt and again after each dismissal; onPostExecute checks isAdLoaded to
     * choose between showing it and opening the player.
     */
    private InterstitialAd interstitialAd;
    private RequestQueue requestQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second__song__maker);
        imgBack = findViewById(R.id.imgBack);
        edtName = findViewById(R.id.edtName);
        txtNext = findViewById(R.id.txtNext);
        // Starts the first ad load while the user is still typing, so an ad may be ready when the
        // download ends.
        fbAdinIt();

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Second_Song_Maker.super.onBackPressed();
            }
        });

        SongURL = "http://www.1happybirthday.com/play_song.php?name=" + SongName;
        handle_link_download = new LinkDownloadHandler();

        txtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isOnline()) {
                        // The name is read only when the device is online; the download path and
                        // the saved file name both read this field later.
                        SongName = edtName.getText().toString();
                        if (checkValidation()) {
                            new CreateVideo().execute();
                        } else {
                            Toast toast = Toast.makeText(Second_Song_Maker.this, "Please Type First Name !", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(Second_Song_Maker.this, "Please Check Your Internet Connection", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (Exception e) {
                    e.toString();
                }

            }
        });

    }

    /**
     * Returns true only when an active network exists and reports connecting or connected,
     * available and connected; with no active network netInfo is null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting() && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false only when RegexValiations.hasText reports false for the name field; any other
     * result lets the song request start.
     */
    private boolean checkValidation() {
        boolean ret = true;
        if (!RegexValiations.hasText(edtName)) ret = false;
        return ret;
    }


    /**
     * Its background step only builds and queues the request, so the task ends at once and the
     * real work finishes in the Volley listeners.
     */
    private class CreateVideo extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Second_Song_Maker.this);
            pDialog.setTitle("Creating Song...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The URL is rebuilt here because the initializer and onCreate used SongName before
            // any name was typed. The name is encoded so that spaces, & and accents reach the site.
            SongURL = "http://www.1happybirthday.com/play_song.php?name=" + Uri.encode(SongName);
            // This only queues the request. Volley runs it on its own threads and calls
            // SongPageListener or SongPageErrorListener on the main thread, so pDialog stays up
            // until one of them dismisses it.
            SongPageRequest reg = new SongPageRequest(Request.Method.POST, SongURL, new SongPageListener(), new SongPageErrorListener());
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(Second_Song_Maker.this);
            requestQueue.add(reg);
            // Each attempt may wait 60000 ms and one retry is allowed; with a backoff multiplier
            // of 1.0 Volley adds the current timeout times 1.0, so the retry waits 120000 ms.
            reg.setRetryPolicy(new DefaultRetryPolicy(60000,
                    1,
                    1.0f));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Adds nothing to StringRequest, so the page body reaches SongPageListener as a decoded
     * string.
     */
    class SongPageRequest extends StringRequest {
        SongPageRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener error) {
            super(method, url, listener, error);
        }
    }

    class SongPageListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            // Dismissed before parsing because both the not-found branch and the download branch
            // end this stage.
            pDialog.dismiss();
            Document doc = Jsoup.parse(response);
            // If no audio element with id html5player is found, this is empty: the name is not on
            // the site, which LinkDownloadHandler tells with what == 97.
            String link_download = doc.select("audio#html5player").attr("src");
            if (link_download.isEmpty()) {
                handle_link_download.sendMessage(handle_link_download.obtainMessage(97));
                return;
            }
            // Started from this main-thread callback, which is where an AsyncTask must be executed
            // from.
            new DownloadFileFromURL().execute(link_download);

        }
    }

    class SongPageErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Runs on the main thread, so the dialog can be closed and a toast shown directly.
            pDialog.dismiss();
            Toast.makeText(Second_Song_Maker.this, "Error", Toast.LENGTH_SHORT).show();
            Log.d("error", error.toString());
            // LinkDownloadHandler only reacts to what == 97, so this message produces no toast.
            handle_link_download.sendMessage(handle_link_download.obtainMessage(99));
            NetworkResponse response = error.networkResponse;
            if (!(error instanceof ServerError) && response != null) {
                try {
                    String res = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    new JSONObject(res);
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }


    class LinkDownloadHandler extends Handler {
        LinkDownloadHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Only code 97 shows a message; every other code is ignored.
            if (msg.what == 97) {
                Toast toast = Toast.makeText(Second_Song_Maker.this, "Sorry name not found.. Please try other name!!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }


    /**
     * Streams the audio from the link found in the page to external storage and then opens the
     * player; it returns the link on success and null on failure.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        DownloadFileFromURL() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This is the same dialog CreateVideo created, which SongPageListener dismissed just
            // before starting this task. It is shown again for the download.
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                // A src that is not an absolute URL makes this constructor throw, which the catch
                // below turns into a null result.
                URL url = new URL(f_url[0]);

                URLConnection conection = url.openConnection();
                conection.connect();
                conection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                String PATH = Environment.getExternalStorageDirectory() + "";
                finalfile = new File(PATH + "/BirthdaySong");
                // mkdir creates only the last folder and returns false when it already exists;
                // that result is not checked.
                finalfile.mkdir();
                // The file name is the typed name with / made _, so that it stays in BirthdaySong,
                // and the same name overwrites the earlier file. onPostExecute rebuilds this exact path.
                OutputStream output = new FileOutputStream(PATH + "/BirthdaySong/" + SongName.replace('/', '_') + ".mp3");
                byte data[] = new byte[1024];
                int count;

                // Each read fills at most 1024 bytes and returns -1 at the end; only count bytes
                // are written, so a 2500-byte song is written as 1024, 1024 and 452.
                while ((count = input.read(data)) != -1) {
                    publishProgress(new String[1]);
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                return null;
            }
            // The returned link is used only as a non-null success flag.
            return f_url[0];
        }

        protected void onProgressUpdate(String... progress) {
        }


        @Override
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            // file_url is null when the download failed, so there is no song to play.
            if (file_url == null) {
                Toast.makeText(Second_Song_Maker.this, "Error", Toast.LENGTH_SHORT).show();
                return;
            }
            String PATH = Environment.getExternalStorageDirectory() + "";
            finalfile = new File(PATH + "/BirthdaySong/" + SongName.replace('/', '_') + ".mp3");
            // Kept in a field because the ad listener's onInterstitialDismissed opens the player
            // with this same intent.
            intent = new Intent(Second_Song_Maker.this, PlaySongActivity.class);
            intent.putExtra("audiopath", finalfile.toString());
            intent.putExtra("isfrommain", true);
            // When an ad is ready the player is not opened here; it opens when the ad is
            // dismissed, otherwise it opens at once.
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * The listener reacts only to dismissal; every other ad event is ignored, so an ad that fails
     * to load just leaves isAdLoaded false and the player opens directly.
     */
    private void fbAdinIt() {
        interstitialAd = new InterstitialAd(this, AModel.fb_interstitial);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Loads the next ad for a later song, then opens the player; intent is always set
                // before show is called, so it is not null here.
                interstitialAd.loadAd();
                startActivity(intent);
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // Begins the first load; until it completes, isAdLoaded is false.
        interstitialAd.loadAd();
    }
}
