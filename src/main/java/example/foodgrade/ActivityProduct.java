/*
 * Shows one scanned product from the JSON string in the "json" intent extra. It fills in the name
 * and brand, a bulleted ingredient list, up to four coloured nutrient notes, and an A–E grade
 * drawn as five circles, where the matching circle is enlarged and its colour becomes the screen
 * background. All parsing and view setup happen once in onCreate, and any JSONException hides the
 * main view and shows an alert instead. Result code SCAN_REQUEST is handed back through
 * scanBarcode and onActivityResult, so the launching LoadingActivity finishes too and the user
 * lands back on the scanner.
 */
package example.foodgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityProduct extends Activity {

    /**
     * Serves as both the request code for child activities and the result code sent back. It has
     * the same value 101 as in ErrorActivity and LoadingActivity, whose onActivityResult compares
     * resultCode against it.
     */
    static final int SCAN_REQUEST = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Charge la vue
        setContentView(R.layout.activity_product);

        // Gestion de l'affichage du background et gestion erreur
        LinearLayout mainView = (LinearLayout) findViewById(R.id.mainView);
        // gradeLayout and gradeErrorLayout are alternatives: the A–E branches leave gradeLayout as
        // laid out, while the "n/a" and unknown-grade branches hide it and show the error layout
        // instead.
        LinearLayout gradeLayout = (LinearLayout) findViewById(R.id.gradeLayout);
        LinearLayout gradeErrorLayout = (LinearLayout) findViewById(R.id.gradeErrorLayout);
        TextView gradeErrorText = (TextView) findViewById(R.id.gradeErrorText);


        // Infos du produit
        TextView ingredients = (TextView) findViewById(R.id.ingredients);
        // The ingredients TextView acts as a placeholder that is hidden as soon as one ingredient
        // line is added, so it stays visible only when no entry passes the filter.
        TextView productName = (TextView) findViewById(R.id.productName);
        TextView productBrand = (TextView) findViewById(R.id.productBrand);


        // Labels Grades
        TextView productScore_A = (TextView) findViewById(R.id.productScore_A);
        TextView productScore_B = (TextView) findViewById(R.id.productScore_B);
        TextView productScore_C = (TextView) findViewById(R.id.productScore_C);
        TextView productScore_D = (TextView) findViewById(R.id.productScore_D);
        TextView productScore_E = (TextView) findViewById(R.id.productScore_E);

        // Grades cercles
        RelativeLayout circle_A = (RelativeLayout) findViewById(R.id.circle_A);
        RelativeLayout circle_B = (RelativeLayout) findViewById(R.id.circle_B);
        RelativeLayout circle_C = (RelativeLayout) findViewById(R.id.circle_C);
        RelativeLayout circle_D = (RelativeLayout) findViewById(R.id.circle_D);
        RelativeLayout circle_E = (RelativeLayout) findViewById(R.id.circle_E);

        // Layout des notes
        LinearLayout noteParentLayout = (LinearLayout) findViewById(R.id.noteParentLayout);

        // Only four note rows exist in the layout, so only the first four notes are shown.
        LinearLayout linearNotes[] = new LinearLayout[4];
        linearNotes[0] = (LinearLayout) findViewById(R.id.notesLine1);
        linearNotes[1] = (LinearLayout) findViewById(R.id.notesLine2);
        linearNotes[2] = (LinearLayout) findViewById(R.id.notesLine3);
        linearNotes[3] = (LinearLayout) findViewById(R.id.notesLine4);

        // imageNotes[i], textNotes[i] and linearNotes[i] describe the same row, and the notes loop
        // relies on this shared index.
        TextView textNotes[] = new TextView[4];
        ImageView imageNotes[] = new ImageView[4];
        imageNotes[0] = (ImageView) findViewById(R.id.notesLine1Col1);
        textNotes[0] = (TextView) findViewById(R.id.notesLine1Col2);
        imageNotes[1] = (ImageView) findViewById(R.id.notesLine2Col1);
        textNotes[1] = (TextView) findViewById(R.id.notesLine2Col2);
        imageNotes[2] = (ImageView) findViewById(R.id.notesLine3Col1);
        textNotes[2] = (TextView) findViewById(R.id.notesLine3Col2);
        imageNotes[3] = (ImageView) findViewById(R.id.notesLine4Col1);
        textNotes[3] = (TextView) findViewById(R.id.notesLine4Col2);

        // Liste des ingrédients
        LinearLayout productIngredients = (LinearLayout) findViewById(R.id.productIngredients);

        // Linear Layout - Décorations
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);


        // Gestion du JSON
        try {

            // Parse le JSON
            final JSONObject json_product = new JSONObject(getIntent().getStringExtra("json"));

            // Gestion des infos du produit
            String p_name = json_product.get("name").toString();
            // JSONObject.get throws JSONException when a key is absent, so a response missing
            // name, brand, grade or bar_code falls into the parse-error dialog instead of showing
            // a partial screen.
            String p_brand = json_product.get("brand").toString();
            String p_grade = json_product.get("grade").toString();
            // The barcode is only used to fill the BAR_CODE placeholder in the grade error text.
            String p_code = json_product.get("bar_code").toString();

            //Gestion des ingredients
            // "ingredients" is stored as a JSON string holding an array, so it is read with
            // toString() and then parsed again; a value that is not a valid array lands in the
            // JSONException handler.
            JSONArray ingredientsArray = new JSONArray(json_product.get("ingredients").toString());
            // Slots for skipped entries stay null; the array only feeds the text of each new view.
            String p_ingredients[] = new String[ingredientsArray.length()];

            // Nettoyage de la liste des ingrédients
            int i;
            // Only entries longer than one character are kept, and their first letter is
            // capitalised. For example "sugar" becomes "• Sugar", while "x" is dropped. Each kept
            // entry gets its own white 18sp TextView, appended in JSON order.
            for (i = 0; i < ingredientsArray.length(); i++) {
                if ( !ingredientsArray.get(i).toString().isEmpty() && ingredientsArray.get(i).toString().length() > 1 ) {
                    p_ingredients[i] = "• " + ingredientsArray.get(i).toString().substring(0, 1).toUpperCase() + ingredientsArray.get(i).toString().substring(1);
                    TextView ingredientView = new TextView(this);
                    ingredientView.setText(p_ingredients[i]);
                    ingredientView.setTextColor(Color.WHITE);
                    ingredientView.setTextSize(18);
                    productIngredients.addView(ingredientView);
                    ingredients.setVisibility(View.GONE);
                }
            }

            //Gestion des notes
            JSONArray notesArray = new JSONArray(json_product.get("notes").toString());
            String p_notes[] = new String[notesArray.length()];

            // Gestion des notes
            for (i = 0; i < notesArray.length() && i < linearNotes.length; i++) {
                p_notes[i] = notesArray.get(i).toString();
                // The checks run in order high, moderate, low on the note's raw JSON text, and the
                // first match wins. A note with none of these words keeps the row's layout-defined
                // icon and background but still gets its text shown.
                if ( p_notes[i].contains("high") ) {
                    imageNotes[i].setImageResource(R.drawable.plus_icon); // une croix rouge
                    linearNotes[i].setBackgroundResource(R.color.bad); // rouge
                } else if ( p_notes[i].contains("moderate") ) {
                    imageNotes[i].setImageResource(R.drawable.warning_icon); // panneau avertissement
                    linearNotes[i].setBackgroundResource(R.color.warning); // orange-jaune
                } else if ( p_notes[i].contains("low") ) {
                    imageNotes[i].setImageResource(R.drawable.check_icon); // coche verte
                    linearNotes[i].setBackgroundResource(R.color.good); //vert foncé
                }
                // frenchCleaner strips the note's JSON down to its text field and capitalises it.
                textNotes[i].setText(ProductTranslations.frenchCleaner(p_notes[i])); // Nettoie le texte
                linearNotes[i].setVisibility(View.VISIBLE); // Affiche la ligne
                // The parent is only made visible inside the loop, so an empty notes array leaves
                // its visibility as the layout defines it.
                noteParentLayout.setVisibility(View.VISIBLE); // Affiche le parent
            }

            // Affiche les infos du produit dans les views liées
            productName.setText(p_name);
            productBrand.setText(p_brand);

            //Gère la taille des cercles
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screen_width = displaymetrics.widthPixels;
            // Sizes come from the screen width in pixels. For a 1080 px width, small = 1080/7 =
            // 154 and big = 154*3 - 154/2 = 462 - 77 = 385.
            int small_circle_size = screen_width / 7;
            int big_circle_size = small_circle_size * 3 - small_circle_size / 2;
            int grade_size;
            int small_grade_size;
            // setLayout returns the same instance it was given, so reassigning the variable
            // changes nothing about which view is used.
            circle_A = setLayout(circle_A, small_circle_size, small_circle_size);
            circle_B = setLayout(circle_B, small_circle_size, small_circle_size);
            circle_C = setLayout(circle_C, small_circle_size, small_circle_size);
            circle_D = setLayout(circle_D, small_circle_size, small_circle_size);
            circle_E = setLayout(circle_E, small_circle_size, small_circle_size);

            // On gère différemment selon la version de l'anroid avec des valeurs en dur si API > 19
            if (Build.VERSION.SDK_INT > 19) {
                // The threshold compares the width in pixels, not dp.
                if (screen_width >= 500) { // Écran HD+
                    grade_size = 99;
                    small_grade_size = 33;
                } else {  // Écran HD
                    grade_size = 80;
                    small_grade_size = 24;
                }
            } else { // On fait un calcul avec les tailles données par le téléphone sinon
                grade_size = (int) (big_circle_size / 2.7);
                small_grade_size = (int) (small_circle_size / 2.7);
            }

            // Applique la taille de la police
            productScore_A.setTextSize(TypedValue.COMPLEX_UNIT_SP, small_grade_size);
            productScore_B.setTextSize(TypedValue.COMPLEX_UNIT_SP, small_grade_size);
            productScore_C.setTextSize(TypedValue.COMPLEX_UNIT_SP, small_grade_size);
            productScore_D.setTextSize(TypedValue.COMPLEX_UNIT_SP, small_grade_size);
            productScore_E.setTextSize(TypedValue.COMPLEX_UNIT_SP, small_grade_size);

            // On met à jour le fond avec la couleur de la lettre + on grossit le cercle de la bonne lettre
            if (p_grade.contains("n/a")) { //n/a
                gradeLayout.setVisibility(View.GONE);
                gradeErrorLayout.setVisibility(View.VISIBLE);
                // Replaces the BAR_CODE token in the layout's text with this product's barcode.
                gradeErrorText.setText(gradeErrorText.getText().toString().replace("BAR_CODE", p_code));
                mainView.setBackgroundResource(R.color.mainError);
                linearLayout.setBackgroundResource(R.color.mainError);
            } else if (p_grade.contains("a")) { // A
                linearLayout.setBackgroundResource(R.color.A);
                circle_A.setBackgroundResource(R.drawable.circlea_light);
                // The chosen circle is resized to big_circle_size. Because the new
                // LinearLayout.LayoutParams is built from a plain ViewGroup.LayoutParams, only
                // width and height are copied, so the 2 px side margins from setLayout are not
                // carried over; bottom gravity is set again.
                ViewGroup.LayoutParams layoutParams = circle_A.getLayoutParams();
                layoutParams.width = big_circle_size;
                layoutParams.height = big_circle_size;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutParams);
                lp.gravity = Gravity.BOTTOM;
                circle_A.setLayoutParams(lp);
                productScore_A.setTextSize(TypedValue.COMPLEX_UNIT_SP, grade_size);
                // Both mainView and linearLayout take the grade colour, so the whole screen
                // matches the letter.
                mainView.setBackgroundResource(R.color.A);
            } else if (p_grade.contains("b")) { // B
                linearLayout.setBackgroundResource(R.color.B);
                circle_B.setBackgroundResource(R.drawable.circleb_light);
                ViewGroup.LayoutParams layoutParams = circle_B.getLayoutParams();
                layoutParams.width = big_circle_size;
                layoutParams.height = big_circle_size;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutParams);
                lp.gravity = Gravity.BOTTOM;
                circle_B.setLayoutParams(lp);
                productScore_B.setTextSize(TypedValue.COMPLEX_UNIT_SP, grade_size);
                mainView.setBackgroundResource(R.color.B);
            } else if (p_grade.contains("c")) { // C
                linearLayout.setBackgroundResource(R.color.C);
                circle_C.setBackgroundResource(R.drawable.circlec_light);
                ViewGroup.LayoutParams layoutParams = circle_C.getLayoutParams();
                layoutParams.width = big_circle_size;
                layoutParams.height = big_circle_size;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutParams);
                lp.gravity = Gravity.BOTTOM;
                circle_C.setLayoutParams(lp);
                productScore_C.setTextSize(TypedValue.COMPLEX_UNIT_SP, grade_size);
                mainView.setBackgroundResource(R.color.C);
            } else if (p_grade.contains("d")) { // D
                linearLayout.setBackgroundResource(R.color.D);
                circle_D.setBackgroundResource(R.drawable.circled_light);
                ViewGroup.LayoutParams layoutParams = circle_D.getLayoutParams();
                layoutParams.width = big_circle_size;
                layoutParams.height = big_circle_size;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutParams);
                lp.gravity = Gravity.BOTTOM;
                circle_D.setLayoutParams(lp);
                productScore_D.setTextSize(TypedValue.COMPLEX_UNIT_SP, grade_size);
                mainView.setBackgroundResource(R.color.D);
            } else if (p_grade.contains("e")) { // E
                linearLayout.setBackgroundResource(R.color.E);
                circle_E.setBackgroundResource(R.drawable.circlee_light);
                ViewGroup.LayoutParams layoutParams = circle_E.getLayoutParams();
                layoutParams.width = big_circle_size;
                layoutParams.height = big_circle_size;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutParams);
                lp.gravity = Gravity.BOTTOM;
                circle_E.setLayoutParams(lp);
                productScore_E.setTextSize(TypedValue.COMPLEX_UNIT_SP, grade_size);
                mainView.setBackgroundResource(R.color.E);
            }  else { //erreur
                gradeLayout.setVisibility(View.GONE);
                gradeErrorLayout.setVisibility(View.VISIBLE);
                gradeErrorText.setText(gradeErrorText.getText().toString().replace("BAR_CODE", p_code));
                mainView.setBackgroundResource(R.color.mainError);
                linearLayout.setBackgroundResource(R.color.mainError);
            }
        } catch (JSONException e) { // Erreur de parsing
            e.printStackTrace();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // Hiding mainView leaves the dialog as the only visible content.
            mainView.setVisibility(View.GONE);
            alertDialogBuilder.setMessage("Error while parsing data API.");
            alertDialogBuilder.create().show();
        }

    }


    // Retour à la page de scan
    public void scanBarcode(View view) {
        // When the activity is embedded in a parent activity, the result must be set on the parent
        // for the caller to receive it. Finishing with SCAN_REQUEST makes LoadingActivity finish
        // as well.
        if (getParent() == null) {
            setResult(SCAN_REQUEST);
        } else {
            getParent().setResult(SCAN_REQUEST);
        }
        finish();
    }

    public void mentionsLegales(View view) {
        // Reuses ErrorActivity as a generic title-plus-text screen for the legal notices. It is
        // launched for result so that its scan button closes this screen too.
        Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra("error", getResources().getString(R.string.Mentions_legales));
        intent.putExtra("text", getResources().getString(R.string.Mentions_legales_content));
        startActivityForResult(intent, SCAN_REQUEST);
    }

    /**
     * Sets a fixed width and height, bottom gravity and 2 px side margins, then returns the same
     * layout.
     */
    private RelativeLayout setLayout(RelativeLayout layout, int w_size, int h_size) {
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = w_size;
        layoutParams.height = h_size;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutParams);
        lp.gravity = Gravity.BOTTOM;
        lp.leftMargin = 2;
        lp.rightMargin = 2;
        layout.setLayoutParams(lp);
        return layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only SCAN_REQUEST is passed up to the caller, but finish runs for every result.
        // Returning from the legal notices with back therefore also closes this product screen.
        if(resultCode == SCAN_REQUEST) {
            if (getParent() == null) {
                setResult(SCAN_REQUEST);
            } else {
                getParent().setResult(SCAN_REQUEST);
            }
        }

        finish();
    }
}
