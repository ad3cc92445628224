/*
 * Robolectric checks of Main's screen against the site's data: the message box text, which buttons
 * a player or an admin sees, the no-account and site-down texts, switching between the message and
 * the next-up view, and the double back press. Each test adds an account when needed and reads the
 * views right after startMain.
 */
package com.garrilia.boxen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.garrilia.R;
import com.garrilia.boxen.SiteTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends SiteTestBase
{
    private static String text(Main main, int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int visibility(Main main, int id)
    {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void showsNextMatchAndButtonsOfThePlayer()
    {
        addAccount("Bob J");
        Main main = startMain();

        // Both matches on the next date share one line with their times; the interclub line
        // follows on a line of its own.
        assertEquals("Next match : 10/01 19:00 vs Ann P, 19:45 vs Eva W\nNext interclub : 05/01 14:00 thuis vs Riverside 2",
                     text(main, R.id.message_box));
        assertEquals(View.VISIBLE, visibility(main, R.id.button_interclub));
        // The matches button stays hidden for a plain player; the next test shows it for an admin.
        assertEquals(View.GONE, visibility(main, R.id.button_matches));
        assertTrue(main.findViewById(R.id.button_contact).isEnabled());
    }

    @Test
    public void adminWithoutInterclubSeesMatchesButNoInterclubButton()
    {
        addAccount("Carl M");
        Main main = startMain();

        assertEquals(View.GONE, visibility(main, R.id.button_interclub));
        assertEquals(View.VISIBLE, visibility(main, R.id.button_matches));
    }

    @Test
    public void noAccountShowsTheNoAccountText()
    {
        Main main = startMain();

        assertEquals(main.getString(R.string.lbl_no_account_configured), text(main, R.id.message_box));
        // Without an account the contact button is gone as well.
        assertEquals(View.GONE, visibility(main, R.id.button_contact));
    }

    @Test
    public void siteThatDoesNotAnswerShowsTheErrorWithTheBaseUrl()
    {
        addAccount("Bob J");
        site.stop();
        Main main = startMain();

        // The base url is appended in parentheses to the connection error.
        assertEquals(main.getString(R.string.no_fully_functional_connection_error) + " (" + site.getBaseUrl() + ")",
                     text(main, R.id.message_box));
    }

    @Test
    public void tapOnMessageShowsNextUpGroupedByTimeAndTapGoesBack()
    {
        addAccount("Bob J");
        Main main = startMain();

        main.findViewById(R.id.message_box).performClick();
        assertEquals(View.VISIBLE, visibility(main, R.id.upcoming_box));
        // One line per start time, its pairings joined by commas.
        assertEquals("19:00: Ann P vs Bob J, Carl M vs Dirk C\n19:45: Bob J vs Eva W",
                     text(main, R.id.upcoming_box));

        main.findViewById(R.id.upcoming_box).performClick();
        assertEquals(View.VISIBLE, visibility(main, R.id.message_box));
    }

    @Test
    public void backTwiceClosesMain()
    {
        Main main = startMain();

        // The first back press only toasts; the second finishes the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
