package com.zalvemex.app;

/** Opens the web app as a Trusted Web Activity, or in a Custom Tab where no TWA browser is found. */
public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {
}
