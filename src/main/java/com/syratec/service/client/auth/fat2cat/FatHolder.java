package com.syratec.service.client.auth.fat2cat;

import lombok.experimental.UtilityClass;

/**
 * Holds the Freedom Access Token of the current thread.
 */
@UtilityClass
public class FatHolder {
    private static final ThreadLocal<String> FAT = new ThreadLocal<>();

    public static String get() {
        return FAT.get();
    }

    public static void set(String fat) {
        FAT.set(fat);
    }
}
