/*
 * Tests an EditText for non-whitespace content with one regular expression.
 */
package com.dallelix.birthdaysongwithname;

import android.widget.EditText;

public class RegexValiations {
    // True when the field holds something other than blanks.
    public static boolean hasText(EditText editText) {
        // matches() must cover the whole text, so both "" and "  " give false.
        return !editText.getText().toString().matches("\\s*");
    }
}
