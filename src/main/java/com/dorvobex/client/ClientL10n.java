/*
 * Builds lang keys for challenges, professions and events from a shared "survival-contract."
 * prefix plus an id and a ".name" or ".desc" suffix, and resolves them through tr. The gui helpers
 * take a different route: they build a translatable Component under the gui prefix and never
 * consult tr or the zh_cn check.
 */
package com.dorvobex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Returns the Chinese fallback text directly when zh_cn is selected.
 * Other languages look the key up via {@link Language}, falling back to the given text.
 */
public final class ClientL10n {

    private ClientL10n() {}

    /**
     * Any exception thrown while reaching the client, its language manager or the Language
     * instance is swallowed, so callers get the fallback instead of an exception.
     */
    public static String tr(String key, String fallback) {
        try {
            if ("zh_cn".equals(Minecraft.getInstance().getLanguageManager().getSelected())) {
                return fallback;
            }
            return Language.getInstance().getOrDefault(key, fallback);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static String challengeName(String id, String fallback) {
        // For example, challengeName("foo", "X") looks up "survival-contract.challenge.foo.name"
        // and yields "X" if the key is absent.
        return tr("survival-contract.challenge." + id + ".name", fallback);
    }

    public static String challengeDesc(String id, String fallback) {
        return tr("survival-contract.challenge." + id + ".desc", fallback);
    }

    public static String professionName(String enumKey, String fallback) {
        return tr("survival-contract.profession." + enumKey + ".name", fallback);
    }

    public static String professionDesc(String enumKey, String fallback) {
        return tr("survival-contract.profession." + enumKey + ".desc", fallback);
    }

    public static String eventName(String enumKey, String fallback) {
        return tr("survival-contract.event." + enumKey + ".name", fallback);
    }

    public static String eventDesc(String enumKey, String fallback) {
        return tr("survival-contract.event." + enumKey + ".desc", fallback);
    }

    /** Lang component for the challenge book GUI (resolves client-side). */
    public static Component gui(String key, Object... args) {
        return Component.translatable("survival-contract.gui." + key, args);
    }

    /**
     * Unlike tr, this takes no fallback and does not short-circuit on zh_cn; a missing key comes
     * back as the key text itself.
     */
    public static String guiText(String key, Object... args) {
        return gui(key, args).getString();
    }
}
