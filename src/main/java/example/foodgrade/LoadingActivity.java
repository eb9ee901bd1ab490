/*
 * Takes the scanned barcode from the "result" extra, checks two permissions, and runs a WebClient
 * background task to fetch the product. It then routes to ErrorActivity or ActivityProduct.
 * WebClient calls onWebClientResults from onPostExecute, and that method reads WebClient's public
 * webError, product_found and json fields. Every child is started for result, and whatever it
 * returns, this activity finishes and passes SCAN_REQUEST upward.
 */
package example.foodgrade;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

public class LoadingActivity extends AppCompatActivity {
    /**
     * Created anew in each onCreate, it carries the barcode in its id field.
     */
    private WebClient webClient;
    /**
     * The flags start false. A check method sets one to true synchronously when the permission is
     * already granted, and onRequestPermissionsResult sets it after a request.
     */
    private boolean internetPermission = false;
    private boolean networkStatePermission = false;

    static final int SCAN_REQUEST = 101;
    static final int PERMISSION_ACCESS_INTERNET = 103;
    static final int PERMISSION_ACCESS_NETWORK_STATE = 104;

    // Appelé à la création de l'activité
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Charge la vue
        setContentView(R.layout.activity_loading);

        // Variables
        String result = getIntent().getStringExtra("result");

        // Retour au scan si en appuie en back ou si result est vide
        if (result == null || result.isEmpty()) {
            finish();
            return;
        }

        // Appel de WebClient
        webClient = new WebClient(this, this);
        // WebClient appends this id to its API base URL.
        webClient.id = result;

        // Gestion permissions
        RelativeLayout mainLoadingLayout = (RelativeLayout) findViewById(R.id.mainLoadingLayout);
        // On a fresh instance both flags are false, so both checks run every time onCreate runs.
        if (!networkStatePermission) {
            checkNetworkStatePermission(mainLoadingLayout);
        }
        if (!internetPermission) {
            checkInternetPermission(mainLoadingLayout);
        }

        // On publie les infos si les permissions sont OK
        if (networkStatePermission && internetPermission) {
            webClient.execute();
        }
    }

    // Gestion des données transmises par WebClient
    public void onWebClientResults() {
        // Erreur générale
        if (webClient.webError) {
            // On envoie à la page d'erreur Internet
            Intent intent = new Intent(this, ErrorActivity.class);
            intent.putExtra("error", getResources().getString(R.string.API_connection_error));
            intent.putExtra("text", getResources().getString(R.string.API_connection_error_content));
            startActivityForResult(intent, SCAN_REQUEST); // lance l'activité enfant
        // Produit non trouvé
        } else if (!webClient.product_found) {
            // On envoie à la page d'erreur produit non trouvé
            Intent intent = new Intent(this, ErrorActivity.class);
            intent.putExtra("error", getResources().getString(R.string.Product_not_found));
            intent.putExtra("text", getResources().getString(R.string.Product_not_found_content));
            startActivityForResult(intent, SCAN_REQUEST); // lance l'activité enfant
        } else { // Produit trouvé
                // On switch sur la bonne page
                Intent intent = new Intent(this, ActivityProduct.class);
                intent.putExtra("json", webClient.json);
                startActivityForResult(intent, SCAN_REQUEST); // lance l'activité enfant
        }
    }

    // Permissions Internet
    public void checkInternetPermission(View view) {
        // The rationale branch shows a Snackbar and waits before requesting. Both branches end in
        // the same request, whose answer arrives in onRequestPermissionsResult under
        // PERMISSION_ACCESS_INTERNET.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // Permission non accordée
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
                Snackbar.make(view, "Pour voir les détails concernant le produit, vous devez autoriser l'application à accéder à internet.", Snackbar.LENGTH_LONG)
                        .setAction("OK", null).setDuration(6).show();
                // Attend 6 secondes que l'utilisateur lise le message pour ouvrir
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, PERMISSION_ACCESS_INTERNET);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, PERMISSION_ACCESS_INTERNET);
            }
        } else {
            // Permission déjà accordé
            internetPermission = true;
        }
    }

    // Permission Network State
    public void checkNetworkStatePermission(View view) {
        // ACCESS_NETWORK_STATE is what WebClient.testConnection relies on when it queries
        // ConnectivityManager.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Permission non accordée
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)) {
                Snackbar.make(view, "Pour voir les détails concernant le produit, vous devez autoriser l'application à accéder à l'état de la connexion internet.", Snackbar.LENGTH_LONG)
                        .setAction("OK", null).setDuration(6).show();
                // Attend 6 secondes que l'utilisateur lise le message pour ouvrir
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, PERMISSION_ACCESS_NETWORK_STATE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, PERMISSION_ACCESS_NETWORK_STATE);
            }
        } else {
            // Permission déjà accordé
            networkStatePermission = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults array, as Android reports for an interrupted request, counts as
        // denied.
        switch (requestCode) {
            case PERMISSION_ACCESS_INTERNET: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission accordée
                    internetPermission = true;
                } else {
                    // Permission refusée
                    internetPermission = false;
                }
                break;
            }
            case PERMISSION_ACCESS_NETWORK_STATE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission accordée
                    networkStatePermission = true;
                } else {
                    // Permission refusée
                    networkStatePermission = false;
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only SCAN_REQUEST is forwarded to the caller, but finish below runs for every result.
        if (resultCode == SCAN_REQUEST) {
            if (getParent() == null) {
                setResult(SCAN_REQUEST);
            } else {
                getParent().setResult(SCAN_REQUEST);
            }
        }

        // Finishing on any result means that leaving a product or error screen returns straight to
        // the scanner.
        finish();
    }
}
