package unnamed;

import java.awt.Component;
import java.awt.GridBagLayout;

/**
 * A GridBagLayout that keeps the constraints of a component that is removed, so that a component
 * taken out of its panel (a sketcher tool panel on rearranging, a grid cell's canvas that floats
 * or is sketched) goes back to its place when it is added again.
 */
final class PanelLayout extends GridBagLayout
{
    public void removeLayoutComponent(Component comp)
    {
    }
}
