package example.foodgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProductTranslationsTest {

    @Test
    public void translatesSaturatedFatBeforeFat() {
        assertEquals("forte quantité of Acides gras saturés", ProductTranslations.frenchNotesTranslation("high quantity of saturated fat"));
    }

    @Test
    public void cleanerKeepsTheCapitalisedNoteText() {
        assertEquals("Low quantity of salt", ProductTranslations.frenchCleaner("{\"text\":\"low quantity of salt\",\"level\":\"low\"}"));
    }
}
