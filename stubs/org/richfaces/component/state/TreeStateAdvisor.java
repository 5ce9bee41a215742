/* Stand-in for RichFaces 3's org.richfaces.component.state.TreeStateAdvisor (not served by any registry): only the members this project calls. */
package org.richfaces.component.state;

import org.richfaces.component.UITree;

/**
 * Tells a tree whether its current node is opened or selected; null leaves
 * the tree's own state.
 */
public interface TreeStateAdvisor {

	Boolean adviseNodeOpened(UITree tree);

	Boolean adviseNodeSelected(UITree tree);
}
