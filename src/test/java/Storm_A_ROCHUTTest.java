/*
 * Drives the real sketch from the tests. Each test starts it, injects mouse press, drag, release
 * and click events through postEvent, and waits on frameCount so that frames get drawn. It then
 * checks the sketch's fields and the pixel colours read back with get. Text prompts, which appear
 * as Swing dialogs, are answered by finding the showing JDialog, filling its text field and
 * pressing its button on the event thread. The time-rule test calls the helpers directly, without
 * launching the sketch.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.MouseEvent;

// Lance le vrai sketch sous un affichage (Xvfb en CI) et le pilote par ses evenements souris.
public class Storm_A_ROCHUTTest
{
  /**
   * map background as 24-bit RGB; a pixel of this colour at an impact's position means that impact
   * is not drawn
   */
  static final int FOND_CARTE = 0xa0b4c8;
  Storm_A_ROCHUT s;

  void lancer()
  {
    s = new Storm_A_ROCHUT();
    PApplet.runSketch(new String[] { "Storm_A_ROCHUT" }, s);
    // more than two frames means draw has already run, so fields and pixels are ready to be read
    attendre(() -> s.frameCount > 2);
  }

  @AfterEach
  public void arreter()
  {
    if (s != null)
    {
      s.noLoop();
    }
  }

  void attendre(BooleanSupplier condition)
  {
    // polls every 10 ms and fails the test through assertTrue after 60 seconds
    long fin = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean())
    {
      assertTrue(System.currentTimeMillis() < fin, "delai depasse");
      try
      {
        Thread.sleep(10);
      } catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  void images(int n)
  {
    // the target is fixed before waiting, e.g. at frame 40 with n = 3 this waits for frame 43
    int fin = s.frameCount + n;
    attendre(() -> s.frameCount >= fin);
  }

  void souris(int action, int x, int y)
  {
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PConstants.LEFT, 1));
  }

  // un clic comme le donne AWT : appui, relachement, clic
  void poster(int x, int y)
  {
    souris(MouseEvent.PRESS, x, y);
    souris(MouseEvent.RELEASE, x, y);
    souris(MouseEvent.CLICK, x, y);
  }

  void cliquer(int x, int y)
  {
    poster(x, y);
    // three frames let the sketch handle the click and redraw before anything is checked
    images(3);
  }

  <T extends Component> T trouver(Container parent, Class<T> type)
  {
    for (Component c : parent.getComponents())
    {
      if (type.isInstance(c))
      {
        return type.cast(c);
      }
      // depth-first search in component order, returning null when nothing matches
      T trouve = c instanceof Container ? trouver((Container) c, type) : null;
      if (trouve != null)
      {
        return trouve;
      }
    }
    return null;
  }

  // tape le texte dans la boite de saisie ouverte par le sketch et la valide
  void repondre(String texte) throws Exception
  {
    // one-element array so the lambda can store the dialog; if several are showing, the last one
    // in getWindows wins
    JDialog[] boite = new JDialog[1];
    attendre(() ->
    {
      for (Window w : Window.getWindows())
      {
        if (w instanceof JDialog && w.isShowing())
        {
          boite[0] = (JDialog) w;
        }
      }
      return boite[0] != null;
    });
    // invokeAndWait edits the Swing components on the event thread and blocks until that is done
    SwingUtilities.invokeAndWait(() ->
    {
      trouver(boite[0], JTextField.class).setText(texte);
      trouver(boite[0], JButton.class).doClick();
    });
    // waiting for the dialog to close keeps the next call from finding the same one
    attendre(() -> !boite[0].isShowing());
  }

  void glisser(int versX)
  {
    int x = s.X_barre;
    souris(MouseEvent.PRESS, x, 595);
    while (x != versX)
    {
      // steps of at most 10 pixels, e.g. 250 to 525 is 27 steps of 10 and then one of 5, with two
      // frames after each
      x += Math.max(-10, Math.min(10, versX - x));
      souris(MouseEvent.DRAG, x, 595);
      images(2);
    }
    souris(MouseEvent.RELEASE, x, 595);
    images(2);
  }

  int pixelImpact(int i)
  {
    // fixed linear map from longitude and latitude to screen pixels; the alpha byte is dropped
    // from the colour
    float x = 289.51F + 32.44F * PApplet.parseFloat(s.longitude[i]);
    float y = 2679.64F - 50.73F * PApplet.parseFloat(s.latitude[i]);
    return s.get(Math.round(x), Math.round(y)) & 0xffffff;
  }

  boolean rouge(int c)
  {
    // red channel above 150, green and blue below 60; the shift is safe because alpha is already
    // masked off
    return (c >> 16) > 150 && (c >> 8 & 0xff) < 60 && (c & 0xff) < 60;
  }

  @Test
  public void demarrageLitLeFichierEtAfficheLesCartouches()
  {
    lancer();
    assertEquals(31, s.lignes.length);
    // t1 is 18:02:00 in seconds, and tfin lies past midnight, so it is counted beyond 24 hours
    assertEquals(18 * 3600 + 2 * 60, s.t1);
    assertEquals(29 * 3600 + 36 * 60 + 20, s.tfin);
    assertEquals(s.t1, s.t);
    assertEquals(0x00ff00, s.get(318, 638) & 0xffffff);
    assertEquals(0xff0000, s.get(871, 638) & 0xffffff);
  }

  @Test
  public void changerDeModeRedessineLesImpactsDansLeNouveauMode()
  {
    lancer();
    // the slider spans 550 pixels from x 250, so 250 + 275 is halfway
    glisser(250 + 275);
    int dernier = s.index;
    cliquer(850, 150);
    assertEquals(1, s.mode);
    cliquer(850, 150);
    assertEquals("Couleur fixe", s.ListModes[s.mode % 4]);
    for (int i = 1; i < s.lignes.length; i++)
    {
      int c = pixelImpact(i);
      // impacts up to the last index shown should be red; later ones should still be background
      assertTrue(i <= dernier ? rouge(c) : c == FOND_CARTE, "impact " + i + " : " + Integer.toHexString(c));
    }
  }

  @Test
  public void glisserLeCurseurPlaceLeTempsEtRedessineJusquAIndex()
  {
    lancer();
    glisser(250 + 400);
    glisser(250 + 275);
    // integer arithmetic, multiplying before dividing, so halfway gives t1 + (tfin - t1) * 275 /
    // 550
    assertEquals(s.t1 + (s.tfin - s.t1) * 275 / 550, s.t);
    // index is the first line whose time reaches t
    assertTrue(s.temp(s.heure[s.index]) >= s.t && s.temp(s.heure[s.index - 1]) < s.t);
    for (int i = 1; i < s.lignes.length; i++)
    {
      assertEquals(i > s.index, pixelImpact(i) == FOND_CARTE, "impact " + i);
    }
  }

  @Test
  public void lectureEtPauseJusquALaFin()
  {
    lancer();
    cliquer(850, 330);
    images(120);
    // a 30-second margin, because t keeps advancing while the pixels are read
    int passe = s.t - 30;
    assertTrue(passe > s.t1);
    for (int i = 1; s.temp(s.heure[i]) < passe; i++)
    {
      assertNotEquals(FOND_CARTE, pixelImpact(i), "impact " + i);
    }
    cliquer(850, 330);
    int arret = s.t;
    images(10);
    assertEquals(arret, s.t);
    cliquer(850, 330);
    attendre(() -> !s.autoplay);
    assertEquals(s.maximum, s.t);
    for (int i = 1; i < s.lignes.length; i++)
    {
      assertNotEquals(FOND_CARTE, pixelImpact(i), "impact " + i);
    }
    cliquer(100, 100);
  }

  @Test
  public void choisirUnIntervalleRepartDuMinimum() throws Exception
  {
    lancer();
    glisser(250 + 300);
    // only posts the click; repondre waits for each dialog itself, first the start, then an empty
    // end that keeps tfin
    poster(850, 500);
    repondre("20:00:00");
    repondre("");
    images(2);
    assertEquals(20 * 3600, s.minimum);
    assertEquals(s.tfin, s.maximum);
    assertEquals(s.minimum, s.t);
    cliquer(850, 330);
    images(60);
    int[] pixels = new int[s.lignes.length];
    for (int i = 1; i < s.lignes.length; i++)
    {
      pixels[i] = pixelImpact(i);
    }
    int curseur = s.t;
    for (int i = 1; i < s.lignes.length; i++)
    {
      assertTrue(s.temp(s.heure[i]) <= curseur || pixels[i] == FOND_CARTE, "impact " + i);
    }
    // heures sans secondes, apres le dernier impact : l'intervalle est ramene a lui
    poster(850, 500);
    // a start without seconds, after the last impact, is brought back to tfin and ends the
    // playback
    repondre("05:50");
    repondre("06:00:00");
    attendre(() -> !s.autoplay);
    assertEquals(s.tfin, s.minimum);
    assertEquals(s.tfin, s.t);
    cliquer(850, 330);
    attendre(() -> !s.autoplay);
  }

  @Test
  public void reglesDuTemps()
  {
    Storm_A_ROCHUT sketch = new Storm_A_ROCHUT();
    // 2 h 30 is 9000 s; once t1 is 18:00, earlier clock times get 86400 added, giving 95400, and
    // inverted_temp maps that back to 02:30:00
    assertEquals(9000, sketch.temp("02:30:00"));
    sketch.t1 = 64800;
    assertEquals(9000 + 86400, sketch.temp("02:30:00"));
    assertEquals(64800, sketch.temp("18:00:00"));
    assertEquals("02:30:00", sketch.inverted_temp(95400));
    assertEquals("23:59:59", sketch.inverted_temp(86399));
    assertEquals("07", sketch.toGoodFormat(7));
    assertEquals("12", sketch.toGoodFormat(12));
  }
}
