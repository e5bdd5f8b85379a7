// Stand-in for the translation API (openapi.do in the Youdao open API format), which can't be reached here.
// It translates with the small English-Chinese word list words.txt beside it, both ways, and gives a
// Chinese word of the list its pinyin, with tone marks, from pinyin4j. Listens on 127.0.0.1 only.
// Run from the project's root: java -cp target/stub/pinyin4j-2.5.1.jar stubs/TranslationServer.java PORT

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class TranslationServer {

    private static final Map<String, String> words = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/words.txt"))) {
            String[] pair = line.split("\t");
            words.put(pair[0], pair[1]);
            words.put(pair[1], pair[0]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/openapi.do", exchange -> {
            String text = "";
            // Only the q parameter is read and any other parameter, including a key, is ignored,
            // whereas the real API answers an invalid key with an error code instead of a
            // translation.
            for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
                if (param.startsWith("q=")) {
                    text = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
                }
            }
            // The reply never carries errorCode, and its basic part holds only phonetic, while the
            // real API also returns an error code and, for dictionary words, fields such as
            // explains.
            String json = "{\"translation\":[\"" + escape(translate(text)) + "\"]";
            if (words.containsKey(text) && text.matches("[\\u4e00-\\u9fa5]+")) {
                json += ",\"basic\":{\"phonetic\":\"" + pinyin(text) + "\"}";
            }
            byte[] body = (json + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** English is taken a word at a time, Chinese the longest word of the list at a time; unknown words stay. */
    static String translate(String text) {
        StringBuilder result = new StringBuilder();
        Matcher english = Pattern.compile("[A-Za-z]+").matcher(text);
        for (int start = 0, end; start < text.length(); start = end) {
            end = start + 1;
            if (english.region(start, text.length()).lookingAt()) {
                end = english.end();
            }
            for (int longer = end + 1; longer <= text.length(); longer++) {
                if (words.containsKey(text.substring(start, longer))) {
                    end = longer;
                }
            }
            String word = text.substring(start, end);
            String translation = words.getOrDefault(word, words.getOrDefault(word.toLowerCase(), word));
            if (translation.matches("[A-Za-z].*") && result.toString().matches("(?s).*[A-Za-z]")) {
                result.append(' ');
            }
            result.append(translation);
        }
        return result.toString();
    }

    static String pinyin(String word) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        StringBuilder result = new StringBuilder();
        try {
            for (char c : word.toCharArray()) {
                result.append(result.length() > 0 ? " " : "").append(PinyinHelper.toHanyuPinyinStringArray(c, format)[0]);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
}
