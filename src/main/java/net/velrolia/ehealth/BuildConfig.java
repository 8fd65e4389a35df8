package net.velrolia.ehealth;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
