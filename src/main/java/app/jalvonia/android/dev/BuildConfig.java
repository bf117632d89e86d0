package app.jalvonia.android.dev;

public final class BuildConfig {}
