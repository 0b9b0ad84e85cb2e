package beldetia.marvin.modules;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import unnamed.Atom;
import unnamed.Bond;
import unnamed.CommandHandler;
import unnamed.ModuleBase;
import unnamed.Molecule;

/**
 * Depth for 3D molecules, in two roles. For the renderer: execute(Color) sets the foreground,
 * execute(Object[]) orders atoms and bonds from the nearest (largest z) to the farthest, and
 * process(Atom) gives the atom's colour, fading from the foreground to grey with depth. For the
 * grid: execute(Vector) gives the cells' canvases, execute("animate n") turns cell n about the
 * y axis ("animate -n-1" stops it, "animate off" stops all), process("getAnimated") gives what
 * starts the running animation again, and process(Integer cell) whether that cell turns.
 */
public class Threedim extends ModuleBase implements Runnable {

	private static final double STEP = Math.PI / 36;

	private Color foreground = Color.black;
	private double nearest, farthest;
	private Vector canvases;
	private int running = -1;
	private Thread thread;

	public synchronized Object execute(Object source) {
		if (source instanceof Color) {
			foreground = (Color) source;
		} else if (source instanceof Object[]) {
			sort((Object[]) source);
		} else if (source instanceof Vector) {
			canvases = (Vector) source;
		} else {
			String param = ((String) source).substring("animate ".length()).trim();
			int cell = param.equals("off") ? Integer.MIN_VALUE : Integer.parseInt(param);
			if (cell >= 0 && cell != running) {
				stop();
				running = cell;
				((CommandHandler) canvases.elementAt(cell)).handleCommand("startrot");
				if (thread == null) {
					thread = new Thread(this, "Threedim");
					thread.setDaemon(true);
					thread.start();
				}
			} else if (cell == Integer.MIN_VALUE || -cell - 1 == running) {
				stop();
			}
		}
		return null;
	}

	private void stop() {
		if (running >= 0)
			((CommandHandler) canvases.elementAt(running)).handleCommand("stoprot");
		running = -1;
	}

	public synchronized Object process(Object input) {
		if (input instanceof Atom) {
			double f = farthest < nearest ? (nearest - ((Atom) input).posZ) / (nearest - farthest) : 0;
			// The animation may turn the molecule between the ordering and this call.
			f = Math.max(0, Math.min(1, f));
			Color g = Color.gray;
			return new Color((int) (foreground.getRed() + f * (g.getRed() - foreground.getRed())),
					(int) (foreground.getGreen() + f * (g.getGreen() - foreground.getGreen())),
					(int) (foreground.getBlue() + f * (g.getBlue() - foreground.getBlue())));
		}
		if (input instanceof Integer)
			return new Boolean(((Integer) input).intValue() == running);
		return running < 0 ? null : String.valueOf(running);
	}

	/** Orders by depth, nearest first; the renderer draws from the last to the first. */
	private void sort(Object[] objects) {
		nearest = -Double.MAX_VALUE;
		farthest = Double.MAX_VALUE;
		for (int i = 0; i < objects.length; i++) {
			nearest = Math.max(nearest, depth(objects[i]));
			farthest = Math.min(farthest, depth(objects[i]));
		}
		Arrays.sort(objects, new Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(depth(b), depth(a));
			}
		});
	}

	private static double depth(Object o) {
		if (o instanceof Bond)
			return (((Atom) ((Bond) o).getEndA()).posZ + ((Atom) ((Bond) o).getEndB()).posZ) / 2;
		return ((Atom) o).posZ;
	}

	/** Turns the running cell's molecule a few degrees every 75 ms while a cell runs. */
	public void run() {
		while (true) {
			Component canvas;
			synchronized (this) {
				if (running < 0) {
					thread = null;
					return;
				}
				canvas = (Component) canvases.elementAt(running);
				Molecule mol = (Molecule) ((CommandHandler) canvas).handleCommand("getMol");
				if (mol != null) {
					mol.rotate(STEP, mol.getCenter(), 1);
					mol.setDimension(3);
				}
			}
			canvas.repaint();
			try {
				Thread.sleep(75);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}
}
