package com.garrilia.boxen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrilia.R;
import com.garrilia.boxen.SiteTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends SiteTestBase
{
    @Test
    public void backTwiceClosesMain()
    {
        Main main = startMain();

        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
