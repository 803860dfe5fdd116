package android.support.text.emoji;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.support.v4.provider.FontRequest;

/**
 * Stand-in for the support library's FontRequestEmojiCompatConfig (not served: it downloads the
 * emoji font from a font provider service). The font is ready only when the requested provider is
 * installed; otherwise init reports the failure.
 */
public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {

    private final Context context;
    private final FontRequest request;

    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.request = request;
    }

    @Override
    Throwable load() {
        ProviderInfo provider = context.getPackageManager()
                .resolveContentProvider(request.getProviderAuthority(), 0);
        if (provider == null || !request.getProviderPackage().equals(provider.packageName)) {
            return new IllegalStateException("Font provider not found: " + request.getProviderAuthority());
        }
        return null;
    }
}
