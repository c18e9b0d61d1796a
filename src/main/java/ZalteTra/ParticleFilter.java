package ZalteTra;

/**
 * Geometry of the particles to be measured: pixel pitch in x and y [µm] and the
 * magnification of the optical system.
 *
 */
public class ParticleFilter {

	private final float dX;
	private final float dY;
	private final float optMagnif;

	public ParticleFilter(float dX, float dY, float optMagnif) {
		this.dX = dX;
		this.dY = dY;
		this.optMagnif = optMagnif;
	}
}
