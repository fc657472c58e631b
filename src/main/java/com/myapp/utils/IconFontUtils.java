/*
 * Turns an icon-font code written in any of several forms into a hexadecimal HTML character
 * reference, and returns an empty string for null or blank input.
 */
package com.myapp.utils;

public class IconFontUtils {

    /**
     * 图标字体编码转 HTML 实体，如 "e6a3" / "&#xe6a3;" / "\ue6a3" → "&#xe6a3;"
     */
    public static String getFontString(String icon) {
        if (icon == null) {
            return "";
        }
        String code = icon.trim();
        if (code.isEmpty()) {
            return "";
        }
        // A single character is taken to be the glyph itself, and its char value is written in
        // hex; a space cannot reach this point because it was trimmed away above.
        if (code.length() == 1) {
            // 已经是图标字符本身
            return "&#x" + Integer.toHexString(code.charAt(0)) + ";";
        }
        if (code.startsWith("&#x") || code.startsWith("&#X")) {
            code = code.substring(3);
        } else if (code.startsWith("\\u") || code.startsWith("0x") || code.startsWith("0X")) {
            code = code.substring(2);
        }
        // The prefix and the trailing semicolon are stripped separately, so "0xe6a3;" also gives
        // "&#xe6a3;"; whatever text is left goes inside the reference unchanged.
        if (code.endsWith(";")) {
            code = code.substring(0, code.length() - 1);
        }
        return "&#x" + code + ";";
    }
}
