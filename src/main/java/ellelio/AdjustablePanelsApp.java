package ellelio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

// Dragging a panel's title bar beyond a small distance detaches the panel into its own window.
// Closing that window returns the panel to its original position within the split panes.
public class AdjustablePanelsApp 
{
    public static void main(String[] args) {
        // Builds the Swing components on the event dispatch thread.
        SwingUtilities.invokeLater(AdjustablePanelsApp::createAndShowGUI);
    }

    private static void createAndShowGUI() {
        JFrame frame = new JFrame("Adjustable Panels");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 600);

        // Main vertical split pane (divides top and bottom halves)
        JSplitPane mainVerticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        mainVerticalSplitPane.setResizeWeight(0.5); // Equal space between top and bottom

        // Top set of panels (2 cols)
        JSplitPane topHorizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        topHorizontalSplitPane.setResizeWeight(0.5); // Equal space between left and right

        // Bottom set of panels (2 cols)
        JSplitPane bottomHorizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        bottomHorizontalSplitPane.setResizeWeight(0.5); // Equal space between left and right

        // Create the draggable panels
        DraggablePanel panel1a = new DraggablePanel("Panel 1", topHorizontalSplitPane, true);
        DraggablePanel panel2 = new DraggablePanel("Panel 2", topHorizontalSplitPane, false);

        DraggablePanel panel3a = new DraggablePanel("Panel 3", bottomHorizontalSplitPane, true);
        DraggablePanel panel3b = new DraggablePanel("Panel 4", bottomHorizontalSplitPane, false);

        // Add the draggable panels to the split panes
        topHorizontalSplitPane.setLeftComponent(panel1a);
        topHorizontalSplitPane.setRightComponent(panel2);

        bottomHorizontalSplitPane.setLeftComponent(panel3a);
        bottomHorizontalSplitPane.setRightComponent(panel3b);

        // Assemble the split panes
        mainVerticalSplitPane.setTopComponent(topHorizontalSplitPane);
        mainVerticalSplitPane.setBottomComponent(bottomHorizontalSplitPane);

        frame.add(mainVerticalSplitPane);
        frame.setVisible(true);
    }

    /**
     * A split-pane child whose title bar can drag it out into its own modal window. It remembers
     * its split pane and side so it can return to the same slot.
     */
    static class DraggablePanel extends JPanel 
    {
        private final String title;
        private final JSplitPane parentSplitPane;
        private final boolean isLeftComponent;
        /**
         * True while the panel sits in its own window. Drag events are ignored until it is
         * reattached.
         */
        private boolean isDetached = false;
        private JDialog detachedWindow;
        /**
         * Kept on the panel, not in DragHandler, because press and drag events reach two separate
         * DragHandler instances.
         */
        private Point dragStartPoint;

		public DraggablePanel(String title, JSplitPane parentSplitPane, boolean isLeftComponent) 
		{
	        this.title = title;
	        this.parentSplitPane = parentSplitPane;
	        this.isLeftComponent = isLeftComponent;
	
	        setLayout(new BorderLayout());
	        JLabel titleLabel = new JLabel(title, JLabel.CENTER);
	        titleLabel.setOpaque(true);
	        titleLabel.setBackground(Color.LIGHT_GRAY);
	        titleLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
	        // Only the height counts here, since BorderLayout.NORTH stretches the label to the
	        // panel width.
	        titleLabel.setPreferredSize(new Dimension(0, 30));  // Title height
	
	        titleLabel.addMouseListener(new DragHandler());
	        titleLabel.addMouseMotionListener(new DragHandler());
	
	        add(titleLabel, BorderLayout.NORTH);
	        add(new JScrollPane(new JTextArea(title + " Content")), BorderLayout.CENTER);
		}

	    private class DragHandler extends MouseAdapter 
	    {
	        private static final int DRAG_THRESHOLD = 10;  // Threshold for detaching

	        @Override
	        public void mousePressed(MouseEvent e) 
	        {
	            dragStartPoint = e.getPoint();
	        }

	        @Override
	        public void mouseDragged(MouseEvent e) 
	        {
	            // detachPanel is called from inside this handler and the modal dialog keeps
	            // dispatching events, so this guard stops a second detach.
	            if (isDetached) return;

	            Point currentPoint = e.getPoint();
	            // The distance is truncated to an int, so 10.9 px counts as 10 and does not pass
	            // the threshold. At least 11 px is needed.
	            int distance = (int) dragStartPoint.distance(currentPoint);

	            if (distance > DRAG_THRESHOLD) 
	            {
	                detachPanel();
	            }
	        }

	        private void detachPanel() 
	        {
	            // Set before anything else so that re-entrant drag events during setVisible return
	            // early.
	            isDetached = true;

	            // Remove panel from the split pane
	            if (isLeftComponent) {
	                // Clears only this panel's slot. The sibling stays in the split pane.
	                parentSplitPane.setLeftComponent(null);
	            } else {
	                parentSplitPane.setRightComponent(null);
	            }

	            // Add the panel to a new window
	            detachedWindow = new JDialog((Frame) null, title, true);
	            // windowClosing still fires before disposal, so the panel can be reattached.
	            detachedWindow.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	            // Adding the panel here takes it out of its old parent, since a component has only
	            // one parent.
	            detachedWindow.add(DraggablePanel.this);
	            detachedWindow.setSize(400, 300);
	            // A null argument centres the dialog on the screen.
	            detachedWindow.setLocationRelativeTo(null);

	            // Listen for the window closing event to reattach the panel
	            // (registered before showing, since the modal dialog blocks in setVisible)
	            detachedWindow.addWindowListener(new WindowAdapter() {
	                @Override
	                public void windowClosing(WindowEvent e) 
	                {
	                    reattachPanel();
	                }
	            });
	            detachedWindow.setVisible(true);
	        }

	        /**
	         * Runs on the dialog's close. It restores the panel to the side it came from and
	         * re-enables detaching.
	         */
	        private void reattachPanel() 
	        {
	            isDetached = false;

	            // Remove the panel from the detached window and add it back
	            detachedWindow.remove(DraggablePanel.this);
	            detachedWindow.dispose();

	            if (isLeftComponent) {
	                parentSplitPane.setLeftComponent(DraggablePanel.this);
	            } else {
	                parentSplitPane.setRightComponent(DraggablePanel.this);
	            }

	            parentSplitPane.setDividerSize(10);
	            // The split pane's children changed, so its layout is recomputed and it is
	            // redrawn.
	            parentSplitPane.revalidate();
	            parentSplitPane.repaint();
	        }
    	}
	}
}
