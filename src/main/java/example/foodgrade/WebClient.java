package example.foodgrade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background fetch of one product by barcode; results are left in public fields and
 * LoadingActivity reads them in onPostExecute.
 */
public class WebClient extends AsyncTask<Void, Void, String> { // <void indique qu'on ne met pas d'argument lors de l'appel, string qu'on retourne une donnée (string)
    private Context context;
    private LoadingActivity activity;
    private String _ApiUrl = System.getProperty("foodgrade.api", "http://api.nutriscan.example/v0/products/");
    public String id = null;
    public int timeOut = 5000; // en ms
    public boolean webError = false;
    public boolean product_found = false;
    /**
     * Holds the raw response body, with each line followed by "\n".
     */
    public String json = "";

    public WebClient(Context context, LoadingActivity activity){
        this.context = context;
        this.activity = activity;
    }
    /**
     * Needs ACCESS_NETWORK_STATE; reports only whether a network is connected, not whether the API
     * can be reached.
     */
    public boolean testConnection(){
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }
    @Override
    protected void onPostExecute(String result) {
        activity.onWebClientResults();
    }
    @Override
    protected String doInBackground(Void... params) {

        // Test de connexion
        int i;
        // Attends 5 secondes max que la connection s'établisse
        for (i = 0; !testConnection() && i < 10; i++) {
            if (i == 9) {
                webError = true;
                return null;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // Création de l'url
            URL url = new URL(_ApiUrl + this.id);

            // Connection de l'url
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // Paramètres de la connection
            urlConnection.setConnectTimeout(this.timeOut);
            urlConnection.setReadTimeout(this.timeOut);

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();

                    // stringBuilder toString() affiche le JSON
                    this.json = stringBuilder.toString();

                    // A 200 response whose body contains "not found" counts as no product rather
                    // than an error.
                    if (!stringBuilder.toString().contains("not found")) { // Le produit est dans la base de données
                        product_found = true;
                    }
                    if (this.json.isEmpty()) {
                        webError = true;
                    }
                } finally {
                    urlConnection.disconnect(); // On délie la connection
                }
            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                urlConnection.disconnect(); // On délie la connection
                product_found = false;
            } else { // Une erreur avec l'API non pas 404 pas 200
                urlConnection.disconnect(); // Délie la connection
                // Alerte
                webError = true;
            }
        } catch (Exception e) {
            // Alerte
            webError = true;
        }
        return null;
    }

}
