package com.garrilia.boxen;

import android.view.Menu;
import android.widget.TextView;

import com.garrilia.R;
import com.garrilia.boxen.activity.Main;

import org.junit.Test;

/**
 * The start example (README): the site stand-in, the device account named by -Daccount (none when
 * none is named), Main as the device starts it; -Dsite=stopped stops the site first. Prints the
 * main screen. Not part of the default test run.
 */
public class StartExample extends SiteTestBase
{
    @Test
    public void start() throws Exception
    {
        String sAccount = System.getProperty("account", "");
        if (sAccount.isEmpty() == false) {
            addAccount(sAccount);
        }
        if ("stopped".equals(System.getProperty("site"))) {
            site.stop();
        }
        Main main = startMain();
        TextView message = main.findViewById(R.id.message_box);
        System.out.println("== message box ==\n" + message.getText());
        message.performClick();
        System.out.println("== next-up box (after a tap) ==\n" + ((TextView) main.findViewById(R.id.upcoming_box)).getText());
        int[] buttons = { R.id.button_schedule, R.id.button_rank, R.id.button_interclub, R.id.button_contact, R.id.button_matches };
        System.out.println("== buttons ==");
        for (int id : buttons) {
            TextView b = main.findViewById(id);
            System.out.println(b.getText() + ": " + (b.isShown() ? "shown" : "hidden") + ", " + (b.isEnabled() ? "enabled" : "disabled"));
        }
        System.out.println("== menu ==");
        print(optionsMenu(main), "");
    }

    private static void print(Menu menu, String sIndent)
    {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println(sIndent + menu.getItem(i).getTitle());
            }
            if (menu.getItem(i).hasSubMenu()) {
                print(menu.getItem(i).getSubMenu(), sIndent + "  ");
            }
        }
    }
}
