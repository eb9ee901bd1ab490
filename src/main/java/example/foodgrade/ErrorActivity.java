/*
 * Shows a title and body text taken from the "error" and "text" intent extras. Its scan button
 * sets result SCAN_REQUEST on itself or on its parent and finishes, and each activity that
 * launched it then finishes in turn, returning the user to the scanner.
 */
package example.foodgrade;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class ErrorActivity extends AppCompatActivity {

    static final int SCAN_REQUEST = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error);

        // Titre du message d'erreur
        TextView textView = (TextView) findViewById(R.id.textView);
        textView.setText(getIntent().getStringExtra("error"));

        // Texte du message d'erreur
        TextView textView_content = (TextView) findViewById(R.id.textView_content);
        textView_content.setText(getIntent().getStringExtra("text"));

    }

    // Retour à la page de scan
    public void scan(View view) {
        if (getParent() == null) {
            setResult(SCAN_REQUEST);
        } else {
            getParent().setResult(SCAN_REQUEST);
        }

        finish();

    }


}
