package pandora;

public class Hitbox {
	public int x;
	public int y;
	public int height;
	public int width;

	public boolean placed;
	public int frame;
	public boolean dying;
	public int type;
	public int tag;

	public Hitbox(int paramInt1, int paramInt2) {
		this.width = 0;
		this.height = 0;
		this.x = 0;
		this.y = 0;
		setSize(paramInt1, paramInt2);
	}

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
	public void activate() {
		this.placed = false;
		this.dying = true;
		this.frame = 0;
	}

	/**
	 * Halving rounds down. With width 5, setCenter(10, …) gives x=8, and getCenterX() returns
	 * 8+2=10. With width 4 it gives x=8 and 10 as well.
	 */
	public void setCenter(int paramInt1, int paramInt2) {
		this.placed = true;
		this.x = (paramInt1 - this.width / 2);
		this.y = (paramInt2 - this.height / 2);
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
	public void setSize(int paramInt1, int paramInt2) {
		reset();
		this.width = paramInt1;
		this.height = paramInt2;
	}

	public void reset() {
		this.placed = false;
		this.dying = false;
		this.frame = 0;
	}

	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping: x=0 with width 10 and
	 * x=10 with width 4 give true.
	 */
	public static boolean collides(Hitbox paramHitbox1, Hitbox paramHitbox2) {
		if ((paramHitbox2.x + paramHitbox2.width >= paramHitbox1.x)
				&& (paramHitbox2.y + paramHitbox2.height >= paramHitbox1.y)
				&& (paramHitbox2.x <= paramHitbox1.x + paramHitbox1.width)
				&& (paramHitbox2.y <= paramHitbox1.y + paramHitbox1.height)) {
			return true;
		}
		return false;
	}

	public int kind;
	public int phase;
	public int angle;
	public int flags;

	public void setCenterAndType(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		this.placed = true;
		this.type = paramInt3;
		this.x = (paramInt1 - this.width / 2);
		this.y = (paramInt2 - this.height / 2);
		this.kind = paramInt4;
		this.phase = 0;
	}

	public boolean enabled;
	public int alpha;
	public int rotation;
	public int depth;
}
