package com.calvatro.app;

/**
 * The WELUX Android app's activity; all behaviour comes from LuxActivity.
 */
public class WeluxAppActivity extends LuxActivity {
}
