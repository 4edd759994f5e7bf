/*
 * Checks with Robolectric that BankGuard.covers matches package names against a built-in wall of
 * banking and wallet apps, and against a user list that BankGuard.extra takes as JSON text. Fake
 * packages are registered in the shadow package manager so that covers can see their app category.
 * Each test calls extra first, because the list it sets stays in effect for every later covers
 * call.
 */
package com.calvatro.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BankGuardTest {

    /**
     * Registers a fake installed package whose ApplicationInfo carries the given category, so
     * covers can look at that category for names that are not on the wall.
     */
    private static void install(String pkg, int category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.category = category;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void wallCoversBanksAndWalletsButNotOtherApps() {
        // Clears any user list left by another test, so only the built-in wall decides here.
        BankGuard.extra(null);
        assertTrue(BankGuard.covers("com.paypal.android.p2pmobile"));
        // Surrounding spaces and upper-case letters still match.
        assertTrue(BankGuard.covers("  com.Coinbase.android "));
        assertFalse(BankGuard.covers("com.spotify.music"));
        assertFalse(BankGuard.SENTENCE.isEmpty());
        assertTrue(Arrays.asList(BankGuard.tokens()).contains("bank"));
    }

    @Test
    public void theUsersOwnListJoinsTheWallAndOutranksTheAppCategory() {
        install("com.paydaygame.fun", ApplicationInfo.CATEGORY_GAME);
        install("org.example.notes", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        // The list mixes a padded, mixed-case entry, an empty string and a number; the usable
        // entries still match, and "paydaygame" covers an app even though its category is GAME.
        BankGuard.extra("[\" Org.Example \", \"\", 3, \"paydaygame\"]");
        assertTrue(BankGuard.covers("org.example.notes"));
        assertTrue(BankGuard.covers("com.paydaygame.fun"));
        // Text that is not a JSON array replaces the earlier list with nothing rather than keeping
        // it.
        BankGuard.extra("not a list");
        assertFalse(BankGuard.covers("org.example.notes"));
        assertFalse(BankGuard.covers("com.paydaygame.fun"));
        // An empty array likewise leaves only the built-in wall.
        BankGuard.extra("[]");
        assertFalse(BankGuard.covers("com.paydaygame.fun"));
    }
}
