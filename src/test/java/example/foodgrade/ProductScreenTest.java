/*
 * Checks ActivityProduct by itself: each test builds a product as JSON text in the intent's "json"
 * extra, opens the screen and reads back its views, colours and dialogs. The `product` and `note`
 * helpers build well-formed data, while the parse-error test sends an object with fields missing.
 * The grade tests depend on the three arrays of circles, letters and colours being in the same
 * a-to-e order.
 */
package example.foodgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductScreenTest {
    /**
     * Used both in the JSON and to check that the grade error text contains the barcode itself.
     */
    private static final String CODE = "3000000000024";
    /**
     * Index 0 to 4 stands for grades a to e here and in the two arrays below.
     */
    private static final int[] CIRCLES = {R.id.circle_A, R.id.circle_B, R.id.circle_C, R.id.circle_D, R.id.circle_E};
    private static final int[] LETTERS = {R.id.productScore_A, R.id.productScore_B, R.id.productScore_C, R.id.productScore_D, R.id.productScore_E};
    private static final int[] COLOURS = {R.color.A, R.color.B, R.color.C, R.color.D, R.color.E};

    private static String product(String grade, String ingredients, JSONObject... notes) throws JSONException {
        // Ingredients go in as the text of a JSON array, not as an array, while notes go in as a
        // real array.
        return new JSONObject().put("bar_code", CODE).put("name", "Biscuits au beurre").put("brand", "Lemoine")
                .put("grade", grade).put("ingredients", ingredients).put("notes", new JSONArray(notes)).toString();
    }

    private static JSONObject note(String text, String level) throws JSONException {
        return new JSONObject().put("text", text).put("level", level);
    }

    private static ActivityProduct open(String json) {
        return Robolectric.buildActivity(ActivityProduct.class, new Intent().putExtra("json", json)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int colour(Activity activity, int id) {
        // Fails with a ClassCastException if the view's background is not a plain colour.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void showsNameBrandAndCapitalisedBulletedIngredients() throws JSONException {
        ActivityProduct activity = open(product("b", "[\"wheat flour\",\"x\",\"sugar\"]"));

        assertEquals("Biscuits au beurre", text(activity, R.id.productName));
        assertEquals("Lemoine", text(activity, R.id.productBrand));
        LinearLayout ingredients = activity.findViewById(R.id.productIngredients);
        // Only two rows remain: the one-letter entry "x" is dropped, and each kept entry is
        // capitalised and bulleted.
        assertEquals(2, ingredients.getChildCount());
        assertEquals("• Wheat flour", ((TextView) ingredients.getChildAt(0)).getText().toString());
        assertEquals("• Sugar", ((TextView) ingredients.getChildAt(1)).getText().toString());
        // With no notes the section stays gone; the notes test sees it shown once notes exist.
        assertEquals(View.GONE, activity.findViewById(R.id.ingredients).getVisibility());
    }

    @Test
    public void eachGradeEnlargesItsCircleAndTakesItsColour() throws JSONException {
        for (int grade = 0; grade < 5; grade++) {
            ActivityProduct activity = open(product(String.valueOf("abcde".charAt(grade)), "[]"));
            // The grade that follows, wrapping around, so grade e (4) is compared with grade a
            // (0).
            int other = (grade + 1) % 5;

            assertTrue(activity.findViewById(CIRCLES[grade]).getLayoutParams().width
                    > activity.findViewById(CIRCLES[other]).getLayoutParams().width);
            assertTrue(((TextView) activity.findViewById(LETTERS[grade])).getTextSize()
                    > ((TextView) activity.findViewById(LETTERS[other])).getTextSize());
            // The whole screen takes the grade's colour, and the grade error panel stays hidden.
            assertEquals(activity.getColor(COLOURS[grade]), colour(activity, R.id.mainView));
            assertEquals(View.GONE, activity.findViewById(R.id.gradeErrorLayout).getVisibility());
        }
    }

    @Test
    public void notesAreStyledByLevelAndCleaned() throws JSONException {
        // The levels high, moderate and low map to the bad, warning and good styles; an empty
        // level gets no style. Only rows 1 to 4 are checked.
        ActivityProduct activity = open(product("c", "[]", note("high quantity of fat", "high"),
                note("moderate quantity of sugars", "moderate"), note("low quantity of salt", "low"), note("source of fibre", ""),
                note("high quantity of sugars", "high")));

        int[] rows = {R.id.notesLine1, R.id.notesLine2, R.id.notesLine3};
        int[] icons = {R.id.notesLine1Col1, R.id.notesLine2Col1, R.id.notesLine3Col1};
        int[] drawables = {R.drawable.plus_icon, R.drawable.warning_icon, R.drawable.check_icon};
        int[] colours = {R.color.bad, R.color.warning, R.color.good};
        for (int i = 0; i < 3; i++) {
            assertEquals(activity.getColor(colours[i]), colour(activity, rows[i]));
            assertEquals(drawables[i], shadowOf(((ImageView) activity.findViewById(icons[i])).getDrawable()).getCreatedFromResId());
        }
        // The lowercase first letter of each note is capitalised.
        assertEquals("High quantity of fat", text(activity, R.id.notesLine1Col2));
        assertEquals("Source of fibre", text(activity, R.id.notesLine4Col2));
        assertNull(activity.findViewById(R.id.notesLine4).getBackground());
        assertTrue(activity.findViewById(R.id.notesLine4).isShown());
        assertTrue(activity.findViewById(R.id.ingredients).isShown());
    }

    @Test
    public void missingOrUnknownGradeShowsErrorPanelWithBarcode() throws JSONException {
        // Both "n/a" and an unrecognised grade lead to the same error panel.
        for (String grade : new String[]{"n/a", "unknown"}) {
            ActivityProduct activity = open(product(grade, "[]"));

            assertEquals(View.GONE, activity.findViewById(R.id.gradeLayout).getVisibility());
            assertTrue(activity.findViewById(R.id.gradeErrorLayout).isShown());
            assertTrue(text(activity, R.id.gradeErrorText).contains(CODE));
            // The barcode replaces the placeholder instead of appearing next to it.
            assertFalse(text(activity, R.id.gradeErrorText).contains("BAR_CODE"));
            assertEquals(activity.getColor(R.color.mainError), colour(activity, R.id.mainView));
        }
    }

    @Test
    public void unparsableDataShowsParseErrorDialog() {
        // Grade, brand, ingredients and notes are absent, so parsing fails and only the dialog is
        // shown.
        ActivityProduct activity = open("{\"bar_code\":\"" + CODE + "\",\"name\":\"Biscuits\"}");

        assertEquals("Error while parsing data API.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.mainView).getVisibility());
    }

    @Test
    public void legalNoticeOpensErrorScreenWithItsText() throws JSONException {
        ActivityProduct activity = open(product("a", "[]"));
        // The legal notice reuses ErrorActivity, filled with the legal title and text.
        activity.findViewById(R.id.legalButton).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ErrorActivity notice = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.Mentions_legales), text(notice, R.id.textView));
        assertEquals(activity.getString(R.string.Mentions_legales_content), text(notice, R.id.textView_content));
    }
}
