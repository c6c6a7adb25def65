/*
 * Static helpers for checking and converting user-entered text: regular-expression checks for
 * e-mail, names and URLs, length and emptiness tests, number parsing that falls back to -1, case
 * conversion, and reads of EditText or TextView contents. The methods keep no state between calls.
 * isSilverNumber and isNumbersConsecutive split their input into one-character strings through
 * getStringArrayFromString before comparing positions.
 */
package com.brarenor.witsandroidapp.utils;

import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TextUtils {

    public static boolean isValidEmail(final String email) {
        boolean isValid = false;
        String expression = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public static boolean isValidName(String name) {
        boolean isValid = false;
        // Allows only the listed letters, the digits and '_'; spaces and accented letters fail.
        // The empty string matches '*', so the length check below is what rejects it.
        String expression = "[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_]*";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(name);
        if (matcher.matches() && name.length() > 0) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * True for any string of length one or more, including " ", because whitespace counts; this
     * gives the same result as isLongEnough(text, 1).
     */
    public static boolean isLongEnough(String text) {
        boolean valid = true;
        if (text.length() > 0) {
            valid = true;
        } else {
            valid = false;
        }
        return valid;
    }

    public static boolean isLongEnough(String text, int minLength) {
        boolean valid = true;
        // A minimum: with minLength 4, "1234" and "12345" are true and "123" is false.
        if (text.length() >= minLength) {
            valid = true;
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Only null and "" count as empty; a string of spaces is not empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.equals("");
    }


    /**
     * The null check comes first, so a null EditText never reaches getValue and its getText call.
     */
    public static boolean isEmpty(EditText editText) {
        return editText == null || getValue(editText).equals("");
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Pads to at least two digits. Locale.US keeps the digits ASCII whatever the device locale: 5
     * gives "05", 12 gives "12", and 123 stays "123".
     */
    public static String twoDecimals(int aInt) {
        return String.format(Locale.US, "%02d", aInt);
    }

    public static boolean isValidUrl(String url) {
        boolean isValid = false;
        try {
            Pattern p = Pattern.compile("\\b(?:(https?|ftp|file)://|www\\.)?[-A-Z0-9+&#/%?=~_|$!:,.;]*[A-Z0-9+&@#/%=~_|$]\\.[-A-Z0-9+&@#/%?=~_|$!:,.;]*[A-Z0-9+&@#/%=~_|$]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher m = p.matcher(url);
            isValid = m.matches();
        } catch (PatternSyntaxException ex) {
        }

        return isValid;
    }

    /**
     * Upper-cases the first character and lower-cases the rest with the default locale, then
     * trims: "hELLO wORLD" gives "Hello world". Trimming comes last, so for " abc" the space is
     * the character upper-cased and the result is "abc". Null or "" gives "".
     */
    public static String capitalizeFirstCharacter(String value) {
        String output = "";
        if (!TextUtils.isEmpty(value)) {
            output = value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
            output = output.trim();
        }
        return output;
    }

    /**
     * Returns -1 for null, empty or non-numeric text such as "12a", and for values outside the int
     * range such as "3000000000". A parsed "-1" therefore looks the same as a failure.
     */
    public static int getIntValue(String text) {
        int value = -1;
        try {
            value = Integer.parseInt(text);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Uses the same -1 fallback as getIntValue but accepts the full long range, so "3000000000"
     * parses.
     */
    public static long getLongValue(String text) {
        long value = -1;
        try {
            value = Long.parseLong(text);
        } catch (Exception e) {
        }
        return value;
    }

    public static String getValue(EditText editText) {
        return editText.getText().toString();
    }

    public static String getValue(TextView editText) {
        return editText.getText().toString();
    }

    /**
     * Title-cases the first non-whitespace character of each whitespace-separated word and
     * lower-cases the rest, keeping all whitespace as it is: "hELLO   wORLD" gives "Hello
     * World". Punctuation does not start a new word, so "o'neil" gives "O'neil".
     */
    public static String toTitleCase(String input) {
        if (input == null) {
            return null;
        }

        StringBuilder titleCase = new StringBuilder(input);
        int length = titleCase.length();
        boolean nextTitleCase = true;
        for (int i = 0; i < length; i++) {
            char c = titleCase.charAt(i);

            if (nextTitleCase && !Character.isWhitespace(c)) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            } else if (Character.isWhitespace(c)) {
                nextTitleCase = true;
            } else {
                c = Character.toLowerCase(c);
            }

            titleCase.setCharAt(i, c);
        }

        return titleCase.toString();
    }


    /**
     * Parses each character as a digit and returns true only if each digit is the previous one
     * plus one. "1234" and "789" pass, "1324" fails, and "90" fails because 9 + 1 is 10. Any
     * non-digit makes it false, and an empty string returns true because neither loop runs.
     */
    private static boolean isNumbersConsecutive(String text) {
        boolean valid = true;
        int[] numbers = new int[text.length()];
        String[] stringArray = getStringArrayFromString(text);
        for (int i = 0; i < text.length(); i++) {
            try {
                numbers[i] = Integer.parseInt(stringArray[i]);
            } catch (NumberFormatException e) {
                valid = false;
                break;
            }
        }
        if (valid) {
            for (int i = 0; i < (stringArray.length - 1); i++) {
                if ((numbers[i] + 1) != (numbers[i + 1])) {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }

    /**
     * Characters past the eighth are never read, so a longer number is judged on its first eight
     * alone. For example, "1234123499" is silver because characters 0-2 repeat at 4-6.
     */
    public static boolean isSilverNumber(String drawNumber) {
        String text = drawNumber;
        if (text.length() < 8)
            return false;
        String[] stringArray = getStringArrayFromString(drawNumber);
        // '&&' binds tighter than '||', so this is true if any one pattern holds, e.g. "12341234"
        // (chars 0-2 repeat at 4-6) or "11110000" (first four equal). The patterns read positions
        // up to 7, so a shorter number is never silver.
        boolean valid = text.substring(0, 3).equals(text.substring(4, 7))
                || (text.substring(0, 2).equals(text.substring(3, 5))) && (text.substring(0, 1).equals(text.substring(6, 7)))
                || stringArray[0].equals(stringArray[1]) && (stringArray[1].equals(stringArray[2]) &&
                stringArray[2].equals(stringArray[3]))
                || stringArray[0].equals(stringArray[1]) && (stringArray[1].equals(stringArray[6]) &&
                stringArray[6].equals(stringArray[7]))
                || stringArray[0].equals(stringArray[1]) && (stringArray[1].equals(stringArray[2]) &&
                stringArray[2].equals(stringArray[3]) && stringArray[3].equals(stringArray[4]) && stringArray[4].equals(stringArray[5]))
                || stringArray[0].equals(stringArray[1]) && (stringArray[1].equals(stringArray[2]) &&
                stringArray[2].equals(stringArray[3]) && stringArray[5].equals(stringArray[6]) && stringArray[6].equals(stringArray[7]))
                || stringArray[0].equals(stringArray[1]) && (stringArray[1].equals(stringArray[2])
                && stringArray[2].equals(stringArray[3]) && stringArray[4].equals(stringArray[5]) && stringArray[6].equals(stringArray[7]))
                || stringArray[0].equals(stringArray[1]) && stringArray[1].equals(stringArray[2]) && stringArray[2].equals(stringArray[3])
                && stringArray[3].equals(stringArray[4]) && stringArray[4].equals(stringArray[5])
                || text.substring(0, 2).equals(text.substring(5, 7))
                || stringArray[0].equals(stringArray[1]) && stringArray[1].equals(stringArray[2])
                && stringArray[2].equals(stringArray[3]) && stringArray[4].equals(stringArray[5]) && stringArray[5].equals(stringArray[6]);

        return valid;
    }

    /*
    * This method converts a string to an array of strings
    * eg. 1234 will be {1,2,3,4}
     */
    private static String[] getStringArrayFromString(String s) {
        // Both callers read text.length() before calling this, so neither reaches this branch with
        // null.
        if (s == null) {
            return null;
        }
        String[] r = new String[s.length()];
        for (int i = 0; i < s.length(); i++) {
            r[i] = String.valueOf(s.charAt(i));
        }
        return r;
    }

    public static boolean isURLValid() {
        String regex = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";
        String inputStr = "example.com";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.find();
    }



    /**
     * Splitting "John Smith" on runs of word characters gives two pieces, and the text before the
     * first space, "John", is returned. For "John-Smith" the split also gives several pieces, but
     * indexOf returns -1 and substring throws. The catch then returns the input unchanged, and a
     * null input likewise comes back as null.
     */
    public static String getFirstName(String currentDisplayName) {
        try{
            String[] name=currentDisplayName.split("\\w+");
            if(name.length > 1){
                String firstName=currentDisplayName.substring(0, currentDisplayName.indexOf(' '));
                currentDisplayName = firstName;
            }
        }catch (Exception e){

        }
        return currentDisplayName;
    }
}
