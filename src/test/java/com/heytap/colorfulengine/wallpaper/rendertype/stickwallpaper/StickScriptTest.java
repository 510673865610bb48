package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A sticker's script is parsed by the theme engine into its variables and external commands. */
@RunWith(RobolectricTestRunner.class)
public class StickScriptTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void scriptGivesVariablesAndCommands() throws Exception {
        File dir = folder.newFolder("stick");
        Files.write(new File(dir, "manifest.xml").toPath(), ("<Lockscreen frameRate=\"30\" version=\"1\">"
                + "<Var name=\"finalVideo\" type=\"string\" expression=\"'sticker.webp'\"/>"
                + "<Var name=\"base\" expression=\"3\"/>"
                + "<Var name=\"repeatCount\" expression=\"ifelse(#base}2, #base*2, 1)\"/>"
                + "<ExternalCommands><Trigger action=\"click\">"
                + "<VariableCommand name=\"base\" expression=\"#base-2\"/>"
                + "</Trigger></ExternalCommands>"
                + "</Lockscreen>").getBytes(StandardCharsets.UTF_8));

        ParamsBean bean = new ParamsBean(dir.getPath(), "manifest.xml", "xml");
        bean.initData(RuntimeEnvironment.getApplication());
        assertEquals("sticker.webp", bean.getVariableManager().getValue("finalVideo"));
        assertEquals(6f, Float.parseFloat(bean.getVariableManager().getValue("repeatCount")), 0f);

        assertTrue(bean.getExternalCommand().execute("click"));
        assertEquals(1f, Float.parseFloat(bean.getVariableManager().getValue("repeatCount")), 0f);
        assertFalse(bean.getExternalCommand().execute("longPress"));
        bean.onDestroy();
    }
}
