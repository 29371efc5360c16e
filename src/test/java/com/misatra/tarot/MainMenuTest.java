package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class MainMenuTest extends AppTestBase {
    @Test
    public void mainMenuShowsItsButtonsAndOpensTheirScreens() {
        MainMenuAct menu = startMenu();
        assertTrue(texts(menu.getWindow().getDecorView()).contains("New Reading"));
        Intent intent = tap(menu, "new reading");
        assertEquals(NewReadingAct.class.getName(), intent.getComponent().getClassName());
        NewReadingAct act = launch(intent);
        assertTrue(texts(act.getWindow().getDecorView()).size() > 3);
    }
}
