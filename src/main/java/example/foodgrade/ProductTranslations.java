/*
 * Static helpers that turn an English nutrient note into French display text.
 * frenchNotesTranslation replaces English words one after another, so "saturated fat" must be
 * replaced before "fat".
 */
package example.foodgrade;

public final class ProductTranslations {

    public static String frenchNotesTranslation(String note) {
        note = note.replace("saturated fat", "Acides gras saturés");
        note = note.replace("fat", "Matières grasses");
        note = note.replace("salt", "Sel");
        note = note.replace("sugars", "Sucres");
        note = note.replace("in", "en");
        note = note.replace("low", "faible");
        note = note.replace("moderate", "moyenne");
        note = note.replace("high", "forte");
        note = note.replace("quantity", "quantité");
        return note;
    }

    /**
     * Example: {"text":"salt in low quantity","level":"low"} loses its quotes, then everything up
     * to "text:", then ",level" onward, then the "}", giving "Salt in low quantity". At least one
     * character must remain, since index 0 is uppercased.
     */
    public static String frenchCleaner(String note) {
        note = note.replaceAll("\"", "");
        note = note.replaceAll(".*text:", "");
        note = note.replaceAll(",level.*", "");
        char[] char_table = note.replace("}", "").toCharArray();
        char_table[0] = Character.toUpperCase(char_table[0]);
        note = new String(char_table);
        return note;
    }
}
