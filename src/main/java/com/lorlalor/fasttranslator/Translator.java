/*
 * Translates text through a JSON web API and shows the result in a coloured toast, optionally
 * speaking it aloud. translate reads settings from the default shared preferences and lazily
 * creates the static TextToSpeech engine and Volley request queue that every instance shares. It
 * then builds a GET URL carrying the URL-encoded text and queues the request. The reply is handled
 * asynchronously in onResponse, which picks the translation or, for Chinese input in phonetic
 * mode, the phonetic spelling. onInit is the engine's callback and clears the shared engine if it
 * fails.
 */
package com.lorlalor.fasttranslator;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Translator implements TextToSpeech.OnInitListener {

    /**
     * Shared by all Translator instances. It is null until pronunciation is first needed, and
     * again after a failed initialisation.
     */
    private static TextToSpeech tts;

    /**
     * Created once on first use with the application context and reused for every request.
     */
    private static RequestQueue queue;


    /**
     * 判断字符串中是否包含汉字
     */
    public static boolean isChinese(String str) {
        // find succeeds if any single character lies in this CJK range, so "hello 你" counts as
        // Chinese. The pattern is recompiled on every call.
        String regEx = "[\\u4e00-\\u9fa5]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.find();
    }

    /**
     * 翻译函数
     * @param text 需要翻译的文字内容
     */
    void translate(String text) {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SysApplication.getContext());
        final boolean whetherToPronounce = sharedPreferences.getBoolean("whetherToPronounce", false); //是否进行发音
        final boolean whetherToTranslateChineseToPhonetic = sharedPreferences.getBoolean("whetherToTranslateChineseToPhonetic", false); //是否对中文进行翻译成音标


        if(whetherToPronounce && tts == null)
        {
            // One engine serves every translation; it is created before the first request so it can
            // initialise meanwhile. onInit sets tts back to null if it fails.
            tts = new TextToSpeech(SysApplication.getContext(), this);
        }

        //使用Volley异步请求数据
        if(! TextUtils.isEmpty(text)) {
            //如果需要发音
            if(whetherToPronounce && !isChinese(text)) {
                // Non-Chinese source text is spoken 300 ms later, independently of the network
                // reply. Chinese source is only heard through its translation in onResponse.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // tts is null when the engine failed to initialise
                        if (tts != null) {
                            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                }, 300); //英文需要立即朗读，中文需要翻译后朗读
            }

            if(queue == null) {
                queue = Volley.newRequestQueue(SysApplication.getContext());
            }

            final String KEYFROM = "YOUR_KEYFROM";
            final String APIKEY = "YOUR_API_KEY";

            // If encoding ever threw, the empty value would be sent as an empty q parameter. For
            // example, "hi there" encodes to "hi+there".
            String tmpText = "";

            try {
                tmpText = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The apiUrl preference can replace the base address. The fixed parameters and the
            // encoded text are always appended after a "?".
            String url = sharedPreferences.getString("apiUrl", "https://fanyi.youdao.com/openapi.do") + "?keyfrom=" + KEYFROM + "&key=" + APIKEY + "&type=data&doctype=json&version=1.1&q="+ tmpText;

            // keep the API key out of the log
            DebugLog.d(url.replace(APIKEY, "****"));


            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            /**
                             * 该函数内执行网络请求命令后的响应
                             */
                            DebugLog.d(response.toString());
                            String toastText = "";
                            //获取Json中的translation字段对应的String
                            try {

                                // Phonetic mode changes only Chinese input. It reads
                                // basic.phonetic and falls back to the first translation when
                                // either is missing. All other cases use translation[0].
                                if(whetherToTranslateChineseToPhonetic) { //需要翻译中文到音标

                                    if(!isChinese(text)) {
                                        toastText = response.getJSONArray("translation").getString(0);
                                    }
                                    else //中文转换成音标
                                    {
                                        try{
                                            toastText = response.getJSONObject("basic").getString("phonetic");
                                        } catch (JSONException e) {
                                            toastText = response.getJSONArray("translation").getString(0);
                                        }
                                    }
                                }
                                else {
                                    toastText = response.getJSONArray("translation").getString(0);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Any missing field shows this literal, and the pronunciation
                                // check below compares against it to stay silent.
                                toastText = "Error!";
                            }

                            //发音
                            if(whetherToPronounce && ! toastText.equals("Error!") && !isChinese(toastText) && tts != null) {
                                // QUEUE_FLUSH cuts off any speech still playing, such as the
                                // delayed reading of the source text.
                                tts.speak(toastText, TextToSpeech.QUEUE_FLUSH, null);
                            }

                            SuperToast superToast = new SuperToast(SysApplication.getContext());

                            superToast.setText(toastText);
                            superToast.setDuration(SuperToast.Duration.MEDIUM);
                            // The colour is stored as a string and defaults to "2". A value of -1
                            // picks a random style index from 0 to 6 through nextInt(7).
                            int toastColorNumber = Integer.parseInt(sharedPreferences.getString("toastBackgroundColor", "2"));
                            if(toastColorNumber == -1) {
                                toastColorNumber = new Random().nextInt(7);
                            }
                            superToast.setBackground(Style.getBackground(toastColorNumber));
                            superToast.setTextColor(Color.WHITE);

                            // Replies longer than 200 characters override the MEDIUM duration set
                            // above.
                            if(toastText.length() > 200) {
                                superToast.setDuration(SuperToast.Duration.EXTRA_LONG);
                            }

                            superToast.show();

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures are only logged, so no toast is shown for them.
                    DebugLog.d("Error");
                }
            });

            queue.add(jsonObjectRequest);
        }
    }

    @Override
    public void onInit(int status) {
        // US English is used for all speech. On failure the engine is dropped, so the next
        // translate call with pronunciation on creates a new one.
        if (status == TextToSpeech.SUCCESS) {

            tts.setLanguage(Locale.US);

        } else {
            tts = null;
        }
    }

    /**
     * 字符串是否全由英文字母(包括大小写)组成
     * @param charaString 需要判断的字符串
     * @return true:全由英文字母(包括大小写)组成
     */
    public static boolean isEnglish(String charaString){

        // matches must cover the whole string, so spaces, digits or accented letters give false.
        // The empty string gives true because * allows zero letters.
        return charaString.matches("^[a-zA-Z]*");

    }

}
