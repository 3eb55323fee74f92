package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public long tickTime;
	public Graphics backGraphics;
	public StringBuffer[] textLines;
	public Image flagImage = null;

	// Builds the flag image once and paints one of the flag designs onto it.
	public void drawFlag(int kind) {
int MAX_X = 64;
int MAX_Y = 48;
		// The 64x48 image is created on the first call only; later calls repaint it in place.
		if(flagImage == null)
			flagImage = Image.createImage(MAX_X, MAX_Y);

		Graphics g = flagImage.getGraphics();
		// Each known kind first fills the whole image, hiding the previous flag; any other kind
		// keeps the old picture and only redraws the border.
		if(kind==0){
			g.setColor(0xFF);

			g.fillRect(0, 0, MAX_X, MAX_Y);
				g.setColor(0xFFFFFF);
				// Offsetting the diagonals by up to 8 pixels makes thick bands; the red loops
				// repeat this with 3.
				for(int w=8;w>0;--w){
					g.drawLine(0,w,MAX_X-w,MAX_Y);
				}
				for(int w=0;w<8;++w){
					g.drawLine(w,0,MAX_X,MAX_Y-w);
				}
				for(int w=8;w>0;--w){
					g.drawLine(MAX_X-w,0,0,MAX_Y-w);
				}
				for(int w=0;w<8;++w){
					g.drawLine(MAX_X,w,w,MAX_Y);
				}
				g.setColor(0xFF0000);
				for(int w=3;w>0;--w){
					g.drawLine(0,w,MAX_X-w,MAX_Y);
				}
				for(int w=0;w<3;++w){
					g.drawLine(w,0,MAX_X,MAX_Y-w);
				}
				for(int w=3;w>0;--w){
					g.drawLine(MAX_X-w,0,0,MAX_Y-w);
				}
				for(int w=0;w<3;++w){
					g.drawLine(MAX_X,w,w,MAX_Y);
				}
				g.setColor(0xFFFFFF);
				// White cross covers y 18..29 and x 24..39; red covers y 21..26 and x 28..35.
				g.fillRect(0, (MAX_Y>>1) - (MAX_Y>>3), MAX_X, (MAX_Y>>2));
				g.fillRect((MAX_X>>1) - (MAX_X>>3), 0, (MAX_X>>2), MAX_Y);
				g.setColor(0xFF0000);
				g.fillRect(0, (MAX_Y>>1) - (MAX_Y>>4), MAX_X, (MAX_Y>>3));
				g.fillRect((MAX_X>>1) - (MAX_X>>4), 0, (MAX_X>>3), MAX_Y);
		}else if(kind==1){
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, MAX_X, MAX_Y);

			g.setColor(0x0000FF);
			g.fillRect(0, 0, MAX_X/3, MAX_Y);
			g.setColor(0xFF0000);
			g.fillRect(MAX_X-MAX_X/3, 0, MAX_X>>1, MAX_Y);

		}else if(kind==2){
			g.setColor(0xFF0000);
			g.fillRect(0, 0, MAX_X, MAX_Y);

			g.setColor(0x000000);
			g.fillRect(0, 0, MAX_X, MAX_Y/3);

			g.setColor(0xFFFF00);
			g.fillRect(0, MAX_Y-MAX_Y/3, MAX_X, MAX_Y/3);

		}else if(kind==3){
			g.setColor(0xFFFF00);
			g.fillRect(0, 0, MAX_X, MAX_Y);

			g.setColor(0xFF0000);
			g.fillRect(0, 0, MAX_X, MAX_Y>>2);
			g.fillRect(0, MAX_Y-(MAX_Y>>2), MAX_X, MAX_Y>>2);

			drawTile(MAX_X/3, MAX_Y>>1, 3<<16,g,backGraphics);

		}else if(kind==4){
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, MAX_X, MAX_Y);

			g.setColor(0x309716);
			g.fillRect(0, 0, MAX_X/3, MAX_Y);
			g.setColor(0xFF0000);
			g.fillRect(MAX_X-MAX_X/3, 0, MAX_X>>1, MAX_Y);
		}

		g.setColor(0xFFFFFF);
		// drawRect spans width+1 pixels, so -1 keeps the border at 63 and 47.
		g.drawRect(0,0,MAX_X-1,MAX_Y-1);

		g = null;
		System.gc();
	}
}
