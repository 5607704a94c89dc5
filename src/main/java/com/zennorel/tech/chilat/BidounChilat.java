/*
 * Lists audio items from fixed remote URLs that are not yet saved in the app's private files
 * directory, and downloads the tapped one into that directory. onCreate builds the list, the
 * progress dialog and a bottom banner ad. A tap requests an interstitial ad and starts
 * DownloadChilatTask with the item's URL and a destination path. The task shares the activity's
 * progress dialog, showing it while the response is copied to disk. On success it restarts the
 * activity so onCreate rebuilds the list without the saved item; on failure it shows the error
 * text as a toast.
 */
package com.zennorel.tech.chilat;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zennorel.tech.chilat.adapter.EpisodeAdapter;
import com.zennorel.tech.chilat.model.Episode;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BidounChilat extends AppCompatActivity {
    /**
     * Built anew on each list tap and null before the first tap; its only use, showInterstitialAd,
     * is reached through the listener set in that tap.
     */
    InterstitialAd mAdMobInterstitialAd;
    private ListView episodeListView;
    private EpisodeAdapter episodeAdapter;
    /**
     * Backing data for episodeAdapter, filled only in onCreate and read by list position in the
     * click handler.
     */
    private List<Episode> episodes = new ArrayList<Episode>();

    private AdView mAdViewBottom;

    /**
     * One dialog created in onCreate and reused by every DownloadChilatTask, which shows it in
     * onPreExecute and dismisses it in onPostExecute.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Shows the ad only if it reports loaded; the AdListener calls this from onAdLoaded, so the ad
     * appears as soon as it arrives.
     */
    private void showInterstitialAd() {
        if (mAdMobInterstitialAd.isLoaded()) {
            mAdMobInterstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bidoun_chilat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        episodeListView = findViewById(R.id.listView_episodes);

        // Built while the list is still empty; it is attached to the ListView only after all items
        // are added below.
        episodeAdapter = new EpisodeAdapter(BidounChilat.this, episodes);


        mProgressDialog = new ProgressDialog(BidounChilat.this);
        mProgressDialog.setMessage("جاري التحميل ...");
        // Starts indeterminate because the length is unknown until the server answers;
        // onProgressUpdate later switches it to a percentage bar.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the user cannot dismiss it while a download runs; only onPostExecute
        // closes it.
        mProgressDialog.setCancelable(false);


        // Initializes the ads SDK before the bottom banner requests its ad.
        MobileAds.initialize(getApplicationContext(), getString(R.string.str_banner_home));

        mAdViewBottom = findViewById(R.id.admob_adview);
        AdRequest adRequestBottom = new AdRequest.Builder().build();
        mAdViewBottom.loadAd(adRequestBottom);


        // only list episodes that have not been downloaded yet
        if (!(new File(getFilesDir().getPath().toString() + "/shylt_wsh_gra.mp3")).exists()) {
            // Each check joins the files directory path and a file name, and that name must equal
            // the last segment of the item's URL, because the click handler saves the download
            // under that segment. A mismatch would keep a downloaded item listed.
            episodes.add(new Episode("شيلة وش جرى",
                    "http://media-host.example/cartoon/chilat/shylt_wsh_gra.mp3"));
        }
        // Items appear in the order added, so list positions shift as files are downloaded; the
        // click handler always reads the current list by position.
        if (!(new File(getFilesDir().getPath().toString() + "/shylt_wyn_al7b_wal7nyh.mp3")).exists()) {
            episodes.add(new Episode("شيلة وين الحب والحنيه",
                    "http://media-host.example/cartoon/chilat/shylt_wyn_al7b_wal7nyh.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/shylt_almrwd.mp3")).exists()) {
            episodes.add(new Episode("شيلة المرود",
                    "http://media-host.example/cartoon/chilat/shylt_almrwd.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/shylt_a6ny_zkarh_knt_wla_dyfydwf.mp3")).exists()) {
            episodes.add(new Episode("شيلة عطني زقاره كنت ولا ديفيدوف",
                    "http://media-host.example/cartoon/chilat/shylt_a6ny_zkarh_knt_wla_dyfydwf.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/shylt_mkadym_als7ab.mp3")).exists()) {
            episodes.add(new Episode("شيلة مقاديم السحاب",
                    "http://media-host.example/cartoon/chilat/shylt_mkadym_als7ab.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/shylt_shlyat_alfkr.mp3")).exists()) {
            episodes.add(new Episode("شيلة شليات الفخر",
                    "http://media-host.example/cartoon/chilat/shylt_shlyat_alfkr.mp3"));
        }
        if (!(new File(getFilesDir().getPath().toString() + "/shylt_frkak_ymh.mp3")).exists()) {
            episodes.add(new Episode("شيلة فرقاك يمه",
                    "http://media-host.example/cartoon/chilat/shylt_frkak_ymh.mp3"));
        }
        if (!(new File(getFilesDir().getPath().toString() + "/shylt_yaraay_alkyf.mp3")).exists()) {
            episodes.add(new Episode("شيلة ياراعي الكيف",
                    "http://media-host.example/cartoon/chilat/shylt_yaraay_alkyf.mp3"));
        }
        if (!(new File(getFilesDir().getPath().toString() + "/shylt_ymna_tmd.mp3")).exists()) {
            episodes.add(new Episode("شيلة يمنى تمد",
                    "http://media-host.example/cartoon/chilat/shylt_ymna_tmd.mp3"));
        }
        if (!(new File(getFilesDir().getPath().toString() + "/shylt_afa_yalghla.mp3")).exists()) {
            episodes.add(new Episode("شيلة افا يالغلا",
                    "http://media-host.example/cartoon/chilat/shylt_afa_yalghla.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/shylt_bry_7aly_355.mp3")).exists()) {
            episodes.add(new Episode("شيلة بري حالي",
                    "http://media-host.example/cartoon/chilat/shylt_bry_7aly_355.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/shylt_ghmaztynk_ktylh.mp3")).exists()) {
            episodes.add(new Episode("شيلة غمازتينك قتيله",
                    "http://media-host.example/cartoon/chilat/shylt_ghmaztynk_ktylh.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/shylt_ank_rym.mp3")).exists()) {
            episodes.add(new Episode("شيلة عنق ريم ",
                    "http://media-host.example/cartoon/chilat/shylt_ank_rym.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/hab_barad.mp3")).exists()) {
            episodes.add(new Episode("شيلة هب البراد وزانت النفسيه",
                    "http://media-host.example/cartoon/chilat/hab_barad.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/marhaba_melion.mp3")).exists()) {
            episodes.add(new Episode("شيلة مرحبا مليون والنور فلاج الظلام",
                    "http://media-host.example/cartoon/chilat/marhaba_melion.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/ya_sahbi.mp3")).exists()) {
            episodes.add(new Episode("شيلة ياصاحبي خل قلبي يدله احلاله",
                    "http://media-host.example/cartoon/chilat/ya_sahbi.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/cheftha_ya_s3oud.mp3")).exists()) {
            episodes.add(new Episode("شيلة شفتها ياسعود صدفة",
                    "http://media-host.example/cartoon/chilat/cheftha_ya_s3oud.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/bouss_li_3ala_khadah.mp3")).exists()) {
            episodes.add(new Episode("شيلة بوسه لي على خده",
                    "http://media-host.example/cartoon/chilat/bouss_li_3ala_khadah.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/ya_s3oudi_l3ali.mp3")).exists()) {
            episodes.add(new Episode("شيلة ياسعود العلي",
                    "http://media-host.example/cartoon/chilat/ya_s3oudi_l3ali.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/wa_kbdi.mp3")).exists()) {
            episodes.add(new Episode("شيلة واكبدي",
                    "http://media-host.example/cartoon/chilat/wa_kbdi.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/tahzem_tahzem.mp3")).exists()) {
            episodes.add(new Episode("شيلة تحزم تحزم خويي تحزم",
                    "http://media-host.example/cartoon/chilat/tahzem_tahzem.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/ya_hasrati.mp3")).exists()) {
            episodes.add(new Episode("شيلة ياحسرتي ياوجودي",
                    "http://media-host.example/cartoon/chilat/ya_hasrati.mp3"));
        }

        if (!(new File(getFilesDir().getPath().toString() + "/haya_ta3al.mp3")).exists()) {
            episodes.add(new Episode("شيلة هيا تعال",
                    "http://media-host.example/cartoon/chilat/haya_ta3al.mp3"));
        }
        if (!(new File(getFilesDir().getPath().toString() + "/ya_marhaba.mp3")).exists()) {
            episodes.add(new Episode("شيلة ترحيبيه يامرحبا بالي لفونا",
                    "http://media-host.example/cartoon/chilat/ya_marhaba.mp3"));
        }
        if (!(new File(getFilesDir().getPath().toString() + "/jahfalouni.mp3")).exists()) {
            episodes.add(new Episode("شيلة جحفلوني",
                    "http://media-host.example/cartoon/chilat/jahfalouni.mp3"));
        }
        if (!(new File(getFilesDir().getPath().toString() + "/rafikii.mp3")).exists()) {
            episodes.add(new Episode("شيلة رفيقي",
                    "http://media-host.example/cartoon/chilat/rafikii.mp3"));
        }
        if (!(new File(getFilesDir().getPath().toString() + "/chami_jamar.mp3")).exists()) {
            episodes.add(new Episode("شيلة شاهي جمر",
                    "http://media-host.example/cartoon/chilat/chami_jamar.mp3"));
        }


        // Attached after all adds, and episodes is not changed again in this activity, since a
        // finished download restarts the activity instead of editing the list.
        episodeListView.setAdapter(episodeAdapter);
        episodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A fresh interstitial is built and loaded on every tap. Its listener shows it
                // once loaded, while the download starts right away and runs alongside.
                mAdMobInterstitialAd = new InterstitialAd(BidounChilat.this);
                mAdMobInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdMobInterstitialAd.loadAd(adRequest);
                mAdMobInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        showInterstitialAd();
                    }
                });
                // Logs the tapped item's URL under a fixed tag.
                Log.i("TTTTTTT", episodes.get(position).getLink());

                // The destination name is the URL's last path segment. For example, a URL ending
                // in /ya_sahbi.mp3 splits into parts whose last entry is ya_sahbi.mp3, which gives
                // filesDir/ya_sahbi.mp3, the same path onCreate checks.
                String[] parts = episodes.get(position).getLink().split("/");
                String lastOne = parts[parts.length - 1];
                // The application context is used for the power service and the toast; the dialog
                // and the restart go through the enclosing activity.
                new DownloadChilatTask(getApplicationContext(), getFilesDir().getPath().toString() + "/" + lastOne, position).execute(episodes.get(position).getLink());
            }
        });
    }

    /**
     * Downloads one URL into pathVid on a background thread. It returns null on success or an
     * error text, and onPostExecute chooses between restarting the activity and showing a toast by
     * that value.
     */
    private class DownloadChilatTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Partial wake lock, held from onPreExecute until onPostExecute so the CPU keeps running
         * during the copy.
         */
        private PowerManager.WakeLock mWakeLock;
        /**
         * Absolute destination path inside the app's files directory.
         */
        private String pathVid;
        private int position;

        public DownloadChilatTask(Context context, String pathVid, int position) {
            this.context = context;
            this.pathVid = pathVid;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            // Progress values are percentages, so the maximum is fixed at 100.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // FileOutputStream creates or truncates the target, so from here on a failure can
                // leave a partial file, which the catch block deletes.
                output = new FileOutputStream(pathVid);

                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[4096];
                // A long keeps total * 100 from overflowing on large files. For example, total
                // 2,000,000 with fileLength 4,000,000 gives 200,000,000 / 4,000,000 = 50 percent.
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        // The finally block still runs after this return, closing the output and
                        // disconnecting.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    // The chunk is written after its progress is published, so the shown
                    // percentage already counts it.
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, such as a malformed URL or an I/O error, becomes the result string
                // instead of being thrown. A file begun here is deleted, so the entry stays listed.
                if (output != null)
                    new File(pathVid).delete();
                return e.toString();
            } finally {
                // Close failures are swallowed so that the disconnect below still runs.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                // Runs on every path, including the early return for a non-200 status.
                if (connection != null)
                    connection.disconnect();
            }
            // Reached only after the whole stream is copied; null tells onPostExecute the download
            // succeeded.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Released before either outcome is handled, so the lock is dropped on success and on
            // failure alike.
            mWakeLock.release();
            mProgressDialog.dismiss();
            // A null result means success. Restarting the activity reruns onCreate, which drops
            // the downloaded entry from the list. An error result is shown and leaves the list as
            // it is.
            if (result == null) {
                BidounChilat.this.finish();
                BidounChilat.this.startActivity(BidounChilat.this.getIntent());
            } else {
                // Shows the error text as returned, for example "Server returned HTTP 404 Not
                // Found" for a missing file.
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            }
        }

    }
}
