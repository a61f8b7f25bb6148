package org.draderen.mojo.gui.swing.frames.dashboard;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Tracks the view row under the mouse in a table and repaints the table when it changes, so that
 * the cell renderers can highlight it.
 */
public class TableMouseOver extends MouseAdapter
{
	private final JTable table;
	/**
	 * -1 means no row. It is also what rowAtPoint gives for a point outside every row, such as
	 * below the last one.
	 */
	private int mouseOverRow = -1;
	
	/**
	 * Registers itself as mouse and mouse motion listener of the table.
	 */
	public TableMouseOver(JTable table)
	{
		this.table = table;
		table.addMouseListener(this);
		table.addMouseMotionListener(this);
	}
	
	/**
	 * @return The view row under the mouse, -1 when none
	 */
	public int getMouseOverRow()
	{
		return mouseOverRow;
	}
	
	private void setMouseOverRow(int row)
	{
		// Repaints only on a change, so moving within one row causes no repaint.
		if(row != mouseOverRow)
		{
			mouseOverRow = row;
			table.repaint();
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e)
	{
		setMouseOverRow(table.rowAtPoint(e.getPoint()));
	}
	
	/**
	 * A drag fires mouseDragged instead of mouseMoved, so the row is tracked here too.
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		setMouseOverRow(table.rowAtPoint(e.getPoint()));
	}
	
	@Override
	public void mouseEntered(MouseEvent e)
	{
		setMouseOverRow(table.rowAtPoint(e.getPoint()));
	}
	
	@Override
	public void mouseExited(MouseEvent e)
	{
		setMouseOverRow(-1);
	}
}
