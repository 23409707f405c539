/*
 * Holds an axis-aligned box in pixels, with x and y as its top-left corner, plus per-object state
 * such as hit points, damage, animation frame and placed and dying flags. setCenter and
 * setCenterAndStats place the box by its centre and clear phase, kill and reset take it off the
 * field, and collides tests two boxes for overlap.
 */
package pandora;

public class Hitbox {
	public int x;
	public int y;
	public int height;
	public int width;

	public boolean placed;
	public int frame;
	public boolean dying;
	public int hitPoints;
	public int tag;

	public Hitbox(int width, int height) {
		this.width = 0;
		this.height = 0;
		this.x = 0;
		this.y = 0;
		setSize(width, height);
	}

	/**
	 * Leaves the size at 0 by 0 until setSize is called.
	 */
	public Hitbox() {
		this.width = 0;
		this.height = 0;
		this.x = 0;
		this.y = 0;
		reset();
	}

	/**
	 * Unlike reset, this marks the box as dying while it is still unplaced.
	 */
	public void kill() {
		this.placed = false;
		this.dying = true;
		this.frame = 0;
	}

	public void setCenter(int centerX, int centerY) {
		this.placed = true;
		// Integer halving rounds down, so width 5 centred at 10 gives x = 8, and getCenterX
		// returns 8 + 2 = 10 again.
		this.x = (centerX - this.width / 2);
		this.y = (centerY - this.height / 2);
		this.phase = 0;
	}

	public int getCenterX() {
		return this.x + this.width / 2;
	}

	public int getCenterY() {
		return this.y + this.height / 2;
	}

	/**
	 * reset clears placed, dying and frame but leaves x and y as they were.
	 */
	public void setSize(int width, int height) {
		reset();
		this.width = width;
		this.height = height;
	}

	public void reset() {
		this.placed = false;
		this.dying = false;
		this.frame = 0;
	}

	public static boolean collides(Hitbox a, Hitbox b) {
		// The comparisons use >= and <=, so boxes that only touch count as colliding: a at x 0
		// with width 10 and b at x 10 collide.
		if ((b.x + b.width >= a.x)
				&& (b.y + b.height >= a.y)
				&& (b.x <= a.x + a.width)
				&& (b.y <= a.y + a.height)) {
			return true;
		}
		return false;
	}

	public int damage;
	public int phase;
	public int angle;
	public int score;

	public void setCenterAndStats(int centerX, int centerY, int hitPoints, int damage) {
		this.placed = true;
		this.hitPoints = hitPoints;
		this.x = (centerX - this.width / 2);
		this.y = (centerY - this.height / 2);
		this.damage = damage;
		this.phase = 0;
	}

	public boolean invulnerable;
	public int hitsLeft;
	public int rotation;
	public int depth;
}
