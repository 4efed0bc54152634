/*
 * Animates up to ten coins held in a fixed pool. spawnCoin fills the first free slot. render
 * applies gravity and bounces to each active coin, frees coins that are spent or out of range, and
 * draws the rest. loadSprites must run before render, because render looks up coinsprite by each
 * coin's type.
 */
package net.weltelix.cherrychaser;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

public class CoinTray {

	private class Coin {
		float posx, posy;
		float stepx, stepy;
		int state;
		//0 =nevrlive
		//1 =coin spawned
		int cointype;
	}
	
	Coin[] m_coins;
	TextureRegion[] coinsprite; 
	int m_timer2;
	
	public CoinTray() {
		m_coins = new Coin[10];
		coinsprite = new TextureRegion[6];
		for(int i=0; i<10; i++) {
			m_coins[i] = new Coin();
			m_coins[i].state = 0;
		}
	}

	public void loadSprites(TextureRegion[] spr){
		for(int i =0 ; i < 4; i++) {
			coinsprite[i]=spr[i];
		}
	}

	public void spawnCoin (int type) {
		int i = 0;
		for (i = 0; i < 10; i++) {
			// When all ten slots are active, the request is dropped.
			if (m_coins[i].state==0) {
				 // r (0..60) sets both the start x (235..295) and the sideways step (-3..3), so a
				 // coin that starts further left drifts further left. For example, r=10 gives
				 // x=245 and stepx=-2.
				 int r = MathUtils.random(0,60);
				 m_coins[i].posx = r+235;
				 m_coins[i].posy = 80;
				 m_coins[i].stepx = -3+((float) r/(float) 10);
				 m_coins[i].stepy = -1;
				 m_coins[i].cointype = type;
				 m_coins[i].state = 1;
				 return;
			}
		}		
	}
	
	public void render(SpriteBatch sb, int curr, float deltaTime) {
		for (int i = 0; i < 10; i++) {
			if (m_coins[i].state >0) {
				// stepy loses 10 per second, and both steps move the coin by step times 50 per
				// second, so the motion follows frame time.
				m_coins[i].stepy -= (10*deltaTime); 
				m_coins[i].posy+=(m_coins[i].stepy*(50*deltaTime));
				m_coins[i].posx+=(m_coins[i].stepx*(50*deltaTime));
				int x =(int)m_coins[i].posx;
				int y =(int) m_coins[i].posy;
				// Below y -24 the coin reverses and halves its vertical speed. It is freed once
				// stepy/(50*deltaTime) lies within ±0.1, or it has sunk past -120, or x leaves
				// 124..516.
				if (y < -24) {
					m_coins[i].stepy = 0 - m_coins[i].stepy;
					m_coins[i].stepy = m_coins[i].stepy / 2;
				    if (((m_coins[i].stepy/(50*deltaTime)>-0.1) && (m_coins[i].stepy/(50*deltaTime)<0.1)) || (y<-120) || (x<124) || (x>516))
				    	m_coins[i].state = 0;
				}
				
				// When curr is 2 the coin is drawn with a yellow tint, and the colour is reset to
				// white right after so later draws are not tinted.
				if (curr == 2) sb.setColor(1, 0.9f, 0.2f, 1);
				sb.draw(coinsprite[m_coins[i].cointype], x, y);
				if (curr == 2) sb.setColor(1, 1, 1, 1);				
			}				
				
		}

	}
	
	
}
