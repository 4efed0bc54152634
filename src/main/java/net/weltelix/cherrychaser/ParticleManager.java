/*
 * Runs a pool of up to 512 coloured dots for bursts and button-press sparks. spawn and spawnPress
 * choose start points and directions, and spawnDot places each dot in the first free slot. render
 * moves, fades, draws and frees dots, and reports whether any are still live. spawn throttles
 * itself through f_timer, which it counts down between bursts.
 */
package net.weltelix.cherrychaser;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

public class ParticleManager {
	private class ParticleDot {
		float posx, posy;
		float stepx, stepy;
		Color colour;
		int state;
		//0 =nevrlive
		//1 =dot
		int fade;
	}
	
	ParticleDot[] m_dots;
	TextureRegion sprite1;
	TextureRegion sprite2;
	private float f_timer = 0;

	public ParticleManager(int pcount) {
		// The loops in spawnDot and render visit all 512 slots, so they expect pcount to be 512.
		m_dots = new ParticleDot[512];
		for(int i=0; i<pcount; i++) {
			m_dots[i] = new ParticleDot();
			m_dots[i].state = 0;
		}
	}
	
	public void loadSprites(TextureRegion spr, TextureRegion spr2){
		sprite1=spr;
		sprite2=spr2;
	}

	//type 0 = normal, 1 = golden type, otherwise multibang!
	public void spawn (boolean vibrate, boolean sound, Sound bang, int ftim, float deltaTime) {
		// While f_timer is positive, a call with ftim other than 1 only counts it down by 50 per
		// second and returns. ftim 1 always bursts.
		if ((f_timer>0)&&(ftim!=1)) { f_timer -= (50*deltaTime); return;}
		// Volume ranges from 0.5 to 1.0.
		float vol = (float)(5+MathUtils.random(0,5))/(float)10;
		if (sound) bang.play(vol);
		
		// Each channel starts in 0.3..1.0, and 0.3 is raised to 1, so every channel ends in
		// 0.4..1.0.
		float r = (float)(3+MathUtils.random(0,7))/(float)10;
		if (r<0.4) r = 1;
		float g = (float)(3+MathUtils.random(0,7))/(float)10;
		if (g<0.4) g = 1;
		float b = (float)(3+MathUtils.random(0,7))/(float)10;
		if (b<0.4) b = 1;
		Color newcol=new Color(r,g,b,1);
		
		// A single burst starts at 320,640 with 400 dots. When ftim is above 1, smaller 100-dot
		// bursts are scattered over x 100..540 and y 400..840 with a short vibration.
		int x=320;
		int y=640;
		int s=400;
		if (ftim>1) {
			x=MathUtils.random(0,440)+100;
			y=MathUtils.random(0,440)+400;
			s=100;
			if (vibrate) Gdx.input.vibrate(40);
		}
		else
		 if (vibrate) Gdx.input.vibrate(500);
		for(int j=0; j<s; j++) {
			int d = MathUtils.random(0, 360);
			int spd=MathUtils.random(0, 300);
			int i = spawnDot(x,y,d,spd, newcol);
			// A dot from an ftim 1 burst gets 300 fade units and other dots get 150. i is 512 when
			// the pool is full, so that dot is skipped.
			if (ftim==1){
				if (i<512) m_dots[i].fade=300;
			} else
				if (i<512) m_dots[i].fade=150;
		}
		// The cooldown grows with ftim. For example, ftim 450 gives mindur (2+1)*5=15 and f_timer
		// 15..30. When ftim is below 20, another 20 is added.
		int mindur=(ftim/200+1)*5;
		f_timer=MathUtils.random(0,mindur)+mindur;
		if (ftim<20) f_timer=f_timer+20;
	}
	
	public void spawnPress (CherryChaserHD.Rect btn, Color col) {
		for(int n=0; n<20; n++) {
			// s picks the button edge: 1 is y=0, 2 is y=height, 3 is x=width and 4 is x=0, all in
			// button coordinates.
			int s = MathUtils.random(1,4);
			int x;
			int y;
			if (s<3) {
				x =MathUtils.random(0,btn.width);
				if (s<2) y=0; else y=btn.height;
			}
			else {
				y = MathUtils.random(0,btn.height);
				if (s>3) x=0; else x=btn.width;			
			}
			// The angle from the button centre to the edge point, with y flipped, sends each spark
			// outward. The point is then moved to the button's position and flipped to bottom-up
			// screen y.
			int vx = x-btn.width/2;
			int vy = btn.height/2-y;
			int d = Common.GetDir(vx, vy);
			x+=btn.x-4;
			y+=btn.y;
			y=Gdx.graphics.getHeight()-y;
			int i = spawnDot(x,y,d,40,col);
			if (i<512) m_dots[i].fade=100;
		}
	}

	/**
	 * Returns the slot index used, or 512 when no slot is free; callers test for that before
	 * setting fade. Speed s is divided by 100 and split into x and y by angle d, so s=40 gives a
	 * step length of 0.4.
	 */
	private int spawnDot (int x, int y, int d, int s, Color col) {
		int i = 0;
		 for (i = 0; i < 512; i++) {
			if (m_dots[i].state==0) {
				 m_dots[i].posx = x;
				 m_dots[i].posy = y;
				 float pdist=((float)s)/(float)100;
				 m_dots[i].stepx=Common.GetXbyAngle (d, pdist);
				 m_dots[i].stepy=Common.GetYbyAngle (d, pdist);
				 m_dots[i].colour=col;
				 m_dots[i].state = 1;
				 return i;
			}
		}		
		 return i;
	}
	
	public boolean render(SpriteBatch sb, float deltaTime) {
		boolean activ = false;
		for (int i = 0; i < 512; i++) {
			if (m_dots[i].state >0) {
				activ = true;
				if (m_dots[i].state == 1) {
					// Only dots with a positive fade count down, losing 3 per rendered frame, so a
					// 150-unit dot lasts 50 frames.
					if (m_dots[i].fade>0) {
						m_dots[i].fade -=3;
						if (m_dots[i].fade<=0) {
							m_dots[i].fade=0;
							m_dots[i].state=0;
						}						
					}
				}
				// Gravity takes 5 per second off stepy, and movement is scaled by 100 per second.
				m_dots[i].stepy -= (5*deltaTime); 
				m_dots[i].posy+=(m_dots[i].stepy*(100*deltaTime));
				m_dots[i].posx+=(m_dots[i].stepx*(100*deltaTime));
				int x =(int)m_dots[i].posx;
				int y =(int) m_dots[i].posy;
				// A dot that leaves the 640x960 area is freed at once.
				if ((y < 960)&&(y >= 0)&&(x < 640)&&(x >= 0)) {
					// Alpha is fade/100 capped at 1, so a dot stays opaque until fade drops under
					// 100. About one draw in three is white rather than the dot's own colour.
					float alpha=(float)m_dots[i].fade/(float)100;
					if (alpha>1) alpha=1;
					if (MathUtils.random(0,2)==0) sb.setColor(1, 1, 1, alpha);
					else sb.setColor(m_dots[i].colour.r, m_dots[i].colour.g, m_dots[i].colour.b, alpha);
					// Slots 0..19 use sprite2 while fade is above 100.
					if  ((m_dots[i].fade>100)&&i<20) sb.draw(sprite2, x, y); else sb.draw(sprite1, x, y);
					sb.setColor(1, 1, 1, alpha);
				} else {
					m_dots[i].state=0;
				}
			}				
				
		}
		// The batch colour is reset so later draws are untinted.
		sb.setColor(1, 1, 1, 1);
		return activ;
	}
	
	}
