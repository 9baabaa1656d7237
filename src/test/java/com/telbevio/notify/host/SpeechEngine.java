package com.telbevio.notify.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import java.util.HashSet;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Host stand-in for the device's text-to-speech engine. Robolectric's TextToSpeech records what
 * is spoken and reports each utterance's start and end, but never reports the engine ready and has
 * no default voice: this engine speaks English (US, default), English (UK) and Italian, and calls
 * the OnInitListener with SUCCESS once bound (shortly after), as a real engine does.
 */
@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech {

    static final Locale[] LANGUAGES = {Locale.US, Locale.UK, Locale.ITALY};
    /** Binding an engine takes a moment: the caller's pending work (onStartCommand) runs first. */
    static final long BIND_MILLIS = 50;

    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
            String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        if (listener != null) {
            // An engine shut down before it was bound is unbound, and reports nothing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isShutdown()) listener.onInit(TextToSpeech.SUCCESS);
            }, BIND_MILLIS);
        }
    }

    /** As Android's Locale does, a three-letter country code stands for itself. */
    @Implementation
    @Override
    protected int isLanguageAvailable(Locale locale) {
        for (Locale language : LANGUAGES) {
            if (language.getISO3Language().equals(locale.getISO3Language())) {
                return iso3Country(language).equals(iso3Country(locale)) ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
            }
        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    private static String iso3Country(Locale locale) {
        return locale.getCountry().length() == 3 ? locale.getCountry() : locale.getISO3Country();
    }

    @Implementation
    protected Voice getDefaultVoice() {
        return new Voice(LANGUAGES[0].toLanguageTag(), LANGUAGES[0], Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<>());
    }

    @Implementation
    protected Locale getDefaultLanguage() {
        return LANGUAGES[0];
    }
}
