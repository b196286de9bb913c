/*
 * Animates, over a background map, the lightning impacts listed one per line in a text file, as a
 * timeline the user can play, pause, scrub and limit to an interval. lecture_fichier fills
 * parallel per-row arrays, and temp turns each time into seconds, with times after midnight pushed
 * 24 hours later. Every frame, draw repaints the dashboard from t, minimum and maximum, and during
 * autoplay advances t and draws each impact whose time has passed. index is the next row to draw,
 * and every path that moves t also moves index, drawing circles as it goes forward.
 */
import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.core.PImage;

public class Storm_A_ROCHUT extends PApplet
{

  /**
   * l and h hold the canvas size; r is the current circle diameter; comp is the row counter for
   * full redraws; minimum and maximum bound the chosen interval in seconds, and minimumX and
   * maximumX are those bounds as pixel offsets on the 550 pixel track.
   */
  int l, h, r, old_t, comp,minimum, maximum, minimumX, maximumX;
  int X_barre = 0;
  /**
   * t1 and tfin are the first and last impact times in seconds, t is the current time, and index
   * is the next row to draw.
   */
  int t1 = 0, tfin, t = 0, index = 0;
  PImage image, image2, image3, play, pause;
  String[] lignes, date, heure, longitude, latitude, intensite;
  float x, y, progress_percent;
  boolean autoplay = false;
  /**
   * Only mode % 4 is ever read, so incrementing it cycles through the four ListModes entries.
   */
  int mode = 0;
  String[] ListModes = {"Taille et couleur variables", "Taille fixe", "Couleur fixe", "Taille et Couleur fixes" };

  public void setup()
  {
    l = width;
    h = height;

    // chargement des images
    image = loadImage("logo.gif");
    image2 = loadImage("orage_fond_ecran.png");
    image3 = loadImage("logobf.png");
    play = loadImage("play-1173551_640.png");
    pause = loadImage("pause.png");

    fill(20, 20, 10);
    noStroke();
    rect(0, 0, l, h);
    image(image2, 40, 40, 557, 487);

    fill(255);
    textSize(20);
    text("Evolution de l'activité électrique dans la nuit du 26/06", 50, 26);

    // logos 
    image(image, 350, 649, 200, 51);
    image(image3, 560, 649, 100, 51);

    // The file must be read before the start and end labels below, which read heure.
    lecture_fichier();

    // cartouche de debut (vert)
    fill(0, 255, 0);
    rect(122, 636, 200, 18);
    // texte du premier impact
    fill(0, 0, 0);
    textSize(15);
    text("Premier impact   "+heure[1], 125, 650);
    // cartouche de fin (rouge)
    fill(255, 0, 0);
    rect(675, 636, 200, 18);
    // texte du dernier impact
    fill(0, 0, 0); 
    textSize(15);
    text("Dernier impact   "+heure[lignes.length-1], 680, 650);

    // bouton changer de mode d'affichage
    fill(255);
    rect(750, 100, 200, 100);
    fill(0);    
    text("Changer de mode", 785, 150);
  }

  // conversion hh:mm:ss en secondes (le lendemain est decale de 24h)
  public int temp(String t)
  {

    // Missing minute or second fields count as 0, so "20:00" is 20:00:00.
    String[] temp = split(t, ":");
    int h = PApplet.parseInt(temp[0]);
    int m = temp.length > 1 ? PApplet.parseInt(temp[1]) : 0;
    int s = temp.length > 2 ? PApplet.parseInt(temp[2]) : 0;
    int t_s = h*3600+m*60+s;
    // Example with t1 = 64800 (18:00:00): "02:30:00" gives 9000, which is below t1, so it becomes
    // 95400. When t1 itself is computed, t1 is still 0, so only the 86400 test can shift it.
    if (t_s >= 86400 || t_s < t1)
    {
      t_s += 86400;
    }


    return t_s;
  }

  // lecture du fichier des impacts
  public void lecture_fichier()
  {
    lignes = loadStrings("arcNS_2206201618h_2306201606h.txt");

    date = new String [lignes.length];
    heure = new String [lignes.length];
    longitude = new String [lignes.length];
    latitude = new String [lignes.length];
    intensite = new String [lignes.length];

    for (int i = 0; i < lignes.length; i++)
    {
      // Fields are split on single spaces: date, time, latitude, longitude and intensity.
      String[] param = split(lignes[i], ' ');
      date[i] = param[0];
      heure[i] = param[1];
      longitude[i] =param[3];
      latitude[i] =param[2];
      intensite[i] =param[4];
    }

    // Timing starts at row 1, not row 0, both for t1 and for every loop that resets index to 1.
    t1 = temp(heure[1]);
    minimum = t1;
    tfin = temp(heure[lignes.length-1]);
    maximum = tfin; 
    t = t1;

    index = 1;
  }

  public void draw()
  {
    refreshDashboardDisplay();

    if (autoplay)
    {
      // Each frame advances the timeline by 30 simulated seconds.
      t += 30;

      while (index < lignes.length && t > temp(heure[index]))
      {
        dessin_cercles();
        index++;
      } 
      // Once the last drawn impact reaches the interval end, playback stops and rows 1 to t are
      // drawn again over the current map.
      if (temp(heure[index-1]) >= maximum)
      {
        autoplay = false;
        t = maximum;  
        index = 1;
        while (t > temp(heure[index]))
        {
          dessin_cercles();
          index++;
        }
      }               
    }
  }

  public void mouseClicked()
  {
    println("DEBUG : "+   "   index = "+index+"; lignes.length = "+lignes.length+"; autoplay = "+autoplay
      + "; t = "+t+"; t1 = "+t1 +"; tfin ="+tfin+"; mouseX = "+mouseX+"; mouseY = "+mouseY+"; X_barre = "+X_barre
      + "; progress_percent = "+progress_percent+"; temp(heure[index]) = "+temp(heure[index])
      + "; minimum = "+minimum+"; maximum = "+maximum+"; minimumX = "+minimumX+"; maximumX = "+maximumX);

    // gérer le click sur les différents boutons
    if (btn_change_color_mode())
    {
      mode++;
      image(image2, 40, 40, 557, 487);
      comp = 1;
      // Redraws rows 1 to index on the fresh map so the existing circles take the new size and
      // colour rules.
      while (comp <= index)
      {
        dessin_cercles_by_comp();
        comp++;
      }
    }
    if (btn_change_autoplay())
    {    
      if (autoplay)
      {
        autoplay = false;
        old_t = t;
      } else
      {
        autoplay = true;
        // Restarting from the interval end clears the map and draws silently every impact before
        // minimum, so play resumes at the interval start.
        if (t >= maximum)
        {
          t = minimum;
          image(image2, 40, 40, 557, 487);
          index = 1;
          while (t > temp(heure[index]))
          {
            dessin_cercles();
            index++;
          }
        } 
      }
    } 
    if (btn_select_interval())
    {
      String Stminimum;
      String Stmaximum;
      Stminimum = JOptionPane.showInputDialog("Veuillez entrer une heure minimum (hh:mm:ss) Défaut : "+heure[1]);       
      Stmaximum = JOptionPane.showInputDialog("Heure maximum (hh:mm:ss) Défaut : "+heure[lignes.length-1]);       
      // valeurs par defaut si rien n'est saisi
      if (Stminimum == null || Stminimum.isEmpty())
      {
        Stminimum = heure[1];
      }
      if (Stmaximum == null || Stmaximum.isEmpty())
      {
        Stmaximum = heure[lignes.length-1];
      }
      // une heure apres le dernier impact est ramenee a celui-ci
      minimum = min(temp(Stminimum), tfin);
      // Both bounds are capped at tfin, so a time after the last impact becomes the last impact.
      maximum = min(temp(Stmaximum), tfin);
      t = minimum;
      index = 1;
      image(image2, 40, 40, 557, 487);
    }
  } 
  public void mouseDragged()
  {   
    // deplacement du bouton pour changer de temps
    if (mouseX > X_barre - 20 && mouseX < X_barre +20 && mouseY > 575 & mouseY < 575 + 40 
      & mouseX >= minimumX + 250 & mouseX <= maximumX + 250)
    {
      X_barre = mouseX - 250;       
      // Example with t1 = 64800 and tfin = 108000: X_barre = 275 gives 64800 + 43200 * 275 / 550 =
      // 86400, shown as 00:00:00.
      t = t1  + (tfin-t1)*X_barre/550;
      // Dragging back only moves index back and erases nothing; mouseReleased then redraws the map
      // up to index.
      while (t < temp(heure[index]))
      {

        index--;
      }
      while (t > temp(heure[index]))
      {
        dessin_cercles();
        index++;
      }
    }
  }  
  public void mouseReleased()
  {
    // Clears circles left from a backward drag by redrawing rows 1 to index.
    image(image2, 40, 40, 557, 487);
    comp = 1;
    while (comp <= index)
    {
      dessin_cercles_by_comp();
      comp++;
    }
  }  

  // -------------------------------- 
  // detection des events sur les boutons    
  public boolean btn_change_color_mode()
  {
    // cliquer sur le bouton pour changer d'affichage
    if (mouseX > 750 && mouseX < 950 && mouseY > 100 && mouseY < 200)
    {
      return true; 
    } else
    {
      return false;
    }
  }
  public boolean btn_change_autoplay()
  {
    // The area matches the 175 by 175 play or pause image drawn by boutonImage.
    if (mouseX > 774 && mouseX < (774+175) && mouseY > 250 && mouseY < (250+175))
    {
      return true; 
    } else
    {
      return false;
    }
  }
  public boolean btn_select_interval()
  {
    if (mouseX > 750 && mouseX < 750+200 && mouseY > 450 && mouseY < 450+100)
    {
      return true; 
    } else
    {
      return false;
    }
  }


  // ------------ refresh les infos
  public void refreshDashboardDisplay()
  {
    // Seconds map linearly onto a 550 pixel track that starts at x = 250.
    minimumX = 550 * (minimum - t1) / (tfin-t1);
    maximumX = 550 * (maximum - t1) / (tfin-t1);
    noStroke(); 
    X_barre = 550 * (t - t1) / (tfin-t1) + 250; 
    //remise en place des rect   
    fill(20, 20, 10);
    rect(600, 0, 550, 100); 
    rect(115, 540, 0, 40);
    // These dark strips paint over the previous frame's mode text, track and time label.
    rect(0, 540, 900, 90);    
    // impression mode            
    fill(255);
    text("Mode actuel:", 800, 50);
    text(ListModes[mode%4], 760, 70); 
    // deplacement timing          
    fill(255);     
    rect(250, 575, 550, 40); 
    fill(100, 100, 100); 
    // Grey covers the track outside the chosen interval, and green covers it from the interval
    // start up to the cursor.
    rect(250, 575, minimumX, 40); 
    rect(250+maximumX, 575, 550-maximumX, 40); 
    fill(0, 250, 0);     
     
    rect(minimumX+ 250, 575, (X_barre-minimumX - 250), 40);      
    
    stroke(10, 125, 10);  
     
    strokeWeight(4); 
    fill(0); 
    line(X_barre, 575, X_barre, 615);
    noStroke();  
    fill(255, 255, 0); 
    rect(X_barre- 45, 550, 75, 18);
    fill(0, 0, 0);
    textSize(15);
    text(inverted_temp(t), X_barre- 40, 565);
    if (autoplay)
    {
      boutonImage(pause);      
    } else
    {
      boutonImage(play);
    }

    fill(255);
    rect(750, 450, 200, 100);
    fill(0);    
    text("Choisir un intervalle", 778, 505);
  }


    
  
  
  public void boutonImage(PImage image)
  {
    image(image, 774, 250, 175, 175);
  } 


  // ------------- gestion des cercles
  public void dessin_cercles()
  {
    // Longitude maps linearly to x and latitude to y, with y falling as latitude rises.
    x = 289.51F + 32.44F * PApplet.parseFloat(longitude[index]);
    y = 2679.64F - 50.73F * PApplet.parseFloat(latitude[index]);
    strokeWeight(1);
    stroke(0);

    if (mode%4 == 0 || mode%4 == 2)
    {
      // Example: intensity 40 gives sqrt 6.32, so r = 6; ellipse uses r as both width and height.
      r = PApplet.parseInt(sqrt(PApplet.parseInt(intensite[index])));
    }
    if (mode%4 == 1 || mode%4 == 3)
    {
      r = 5;
    }


    if ( mode%4 == 2 || mode%4 == 3)
    {
      fill(225, 0, 0);
    }
    if (mode%4 == 0 || mode%4 == 1)
    { 

      // Colour comes from the same truncated square root: under 5 is yellow (intensity 24 gives
      // 4), 5 to 7 is orange (40 gives 6), and above 7 is red (64 gives 8).
      if ((int)sqrt(PApplet.parseInt(intensite[index])) < 5)
      {
        fill(255, 255, 0);
      } else if ((int)sqrt(PApplet.parseInt(intensite[index])) >= 5 && (int)sqrt(PApplet.parseInt(intensite[index])) <= 7)
      {
        fill(255, 125, 0);
      } else if ((int)sqrt(PApplet.parseInt(intensite[index])) > 7)
      {
        fill(255, 0, 0);
      }
    }

    ellipse(x, y, r, r);
  }


  /**
   * Same drawing rules as dessin_cercles but for row comp, used by the loops that redraw the whole
   * map.
   */
  public void dessin_cercles_by_comp()
  {
    x = 289.51F + 32.44F * PApplet.parseFloat(longitude[comp]);
    y = 2679.64F - 50.73F * PApplet.parseFloat(latitude[comp]);
    strokeWeight(1);
    stroke(0);

    if (mode%4 == 0 || mode%4 == 2)
    {
      r = PApplet.parseInt(sqrt(PApplet.parseInt(intensite[comp])));
    }
    if (mode%4 == 1 || mode%4 == 3)
    {
      r = 5;
    }


    if ( mode%4 == 2 || mode%4 == 3)
    {
      fill(225, 0, 0);
    }
    if (mode%4 == 0 || mode%4 == 1)
    { 

      if ((int)sqrt(PApplet.parseInt(intensite[comp])) < 5)
      {
        fill(255, 255, 0);
      } else if ((int)sqrt(PApplet.parseInt(intensite[comp])) >= 5 && (int)sqrt(PApplet.parseInt(intensite[comp])) <= 7)
      {
        fill(255, 125, 0);
      } else if ((int)sqrt(PApplet.parseInt(intensite[comp])) > 7)
      {
        fill(255, 0, 0);
      }
    }

    ellipse(x, y, r, r);
  }


  // ------------- affichage des heure

  public String inverted_temp(int time)
  {
    int heures = time / 3600;  
    int minutes = (time - heures * 3600)/60;
    int secondes = time - (heures*3600 + minutes*60);
    // Times pushed past midnight by temp come back to clock form: 95400 gives 26:30:00 and is
    // shown as 02:30:00.
    if (heures >= 24)
    {
      heures = heures - 24;
    }
    return toGoodFormat(heures) +":"+ toGoodFormat(minutes) +":"+toGoodFormat(secondes);
  }


  // ------------- mise en forme de l'heure

  public String toGoodFormat(int chiffre)
  {
    // Pads single digits, so 5 gives "05".
    if (chiffre < 10)
    {
      return "0" + chiffre;
    } else
    {
      return chiffre + "";
    }
  }
  
  public void settings()
  {
    // Processing requires size to be set in settings rather than in setup.
    size(1150, 710);
  }
  
  static public void main(String[] passedArgs)
  {
    // Launches the sketch by its class name, with any command line arguments added after it.
    String[] appletArgs = new String[] { "Storm_A_ROCHUT" };
    if (passedArgs != null) 
    {
      PApplet.main(concat(appletArgs, passedArgs));
    } 
    else 
    {
      PApplet.main(appletArgs);
    }
  }

}
