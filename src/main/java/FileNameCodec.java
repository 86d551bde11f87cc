/**
 * Names of zip entries without the UTF-8 flag: the DOS code page CP866
 * that archivers on Russian Windows write, ASCII unchanged
 */
public final class FileNameCodec {
    // the characters of the bytes 0x80 - 0xFF
    private static final String upperHalf =
        "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ"
        + "абвгдежзийклмноп░▒▓│┤╡╢╖╕╣║╗╝╜╛┐"
        + "└┴┬├─┼╞╟╚╔╩╦╠═╬╧╨╤╥╙╘╒╓╫╪┘┌█▄▌▐▀"
        + "рстуфхцчшщъыьэюяЁёЄєЇїЎў°∙·√№¤■\u00a0";

    private FileNameCodec() {
    }

    public static String decode(byte[] name) {
        StringBuffer result = new StringBuffer(name.length);
        for (int i = 0; i < name.length; i++) {
            int b = name[i] & 0xFF;
            result.append(b < 0x80 ? (char) b : upperHalf.charAt(b - 0x80));
        }
        return result.toString();
    }

    public static byte[] encode(String name) {
        byte[] result = new byte[name.length()];
        for (int i = 0; i < result.length; i++) {
            char c = name.charAt(i);
            int index = upperHalf.indexOf(c);
            result[i] = (byte) (c < 0x80 ? c : index == -1 ? '_' : index + 0x80);
        }
        return result;
    }
}
