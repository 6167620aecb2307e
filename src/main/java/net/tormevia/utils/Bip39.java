/*
 * Builds pseudo-random twelve-word phrases from a word list, seeded so the same seed and list
 * always give the same phrase.
 */
package net.tormevia.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bitcoinj.crypto.MnemonicCode;

public class Bip39 {
    /**
     * The English BIP-39 word list supplied by bitcoinj.
     */
    public static final List<String> ENG = MnemonicCode.INSTANCE.getWordList();

    /** Twelve words of the list, the same for the same seed. */
    public static String getRandomSeed(long seed, List<String> words) {
        Random random = new Random(seed);
        List<String> phrase = new ArrayList<>();
        // Each word is drawn independently, so a word can repeat. An empty list makes nextInt
        // throw.
        for (int i = 0; i < 12; i++) phrase.add(words.get(random.nextInt(words.size())));
        return String.join(" ", phrase);
    }
}
