/*
 * Shows the Mapper's grid as a block of monospaced text in a read-only text area. Each mapChanged
 * call rebuilds the whole text from the mapper's current bounds, grid and position. Key listeners
 * added to the panel are also added to the inner text area, so keys still reach them while that
 * area holds focus.
 */
package org.talderix.rovr.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.talderix.rovr.map.MapChangeListener;
import org.talderix.rovr.map.Mapper;

/**
 * The map drawing frame.
 */
public class MapFrame extends JPanel implements MapChangeListener {
        private boolean initialized = false;
        private Actions actions = new Actions();
        private Mapper mapper;
        private JTextArea mapArea;

        public MapFrame( Mapper mapper ) {
                this.mapper = mapper;
                initialize();
        }

        public void initialize() {
                initializeGui();
                initializeEvents();
        }

        private void initializeGui() {

                // initialize is public, so this flag keeps a second call from adding another text
                // area; only the GUI half is guarded.
                if( initialized )
                        return;

                initialized = true;

                // When the panel sits in a container with a layout manager, that manager sets its
                // bounds, so this size and location only hold until layout.
                setSize( 500, 400 );
                Dimension windowSize = getSize();
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                setLocation( screenSize.width / 2 - windowSize.width / 2, screenSize.height / 2 - windowSize.height / 2 );
                setLayout( new BorderLayout() );

                mapArea = new JTextArea();
                mapArea.setEditable( false );
                mapArea.setForeground( Color.BLACK );
                mapArea.setBackground( Color.WHITE );
                // A fixed-width font gives every cell the same width, so grid columns line up as
                // text columns.
                mapArea.setFont( new Font( "Monospaced", Font.PLAIN, 8 ) );
                add( new JScrollPane( mapArea ), BorderLayout.CENTER );
        }

        private void initializeEvents() {

        }

        public class Actions implements ActionListener {
                public void actionPerformed( ActionEvent e ) {
                        String command = e.getActionCommand();
                        command = command == null ? "" : command;

                }
        }

        public void mapChanged() {
                String map = "";
                // Bounds are inclusive, and each text line is one y value with x running across
                // it. For example, minx 0 and maxx 2 give three characters per line, plus a
                // newline.
                for( int y = mapper.miny; y <= mapper.maxy; y++ ) {
                        for( int x = mapper.minx; x <= mapper.maxx; x++ ) {
                                // The current position is drawn instead of its grid value.
                                if( y == mapper.posy && x == mapper.posx ) {
                                        map += "@";
                                }
                                else {
                                        // grid cell values: 0 = nothing, 1 = wall, 2 = visited
                                        if( mapper.grid[ x ][ y ] == 0 )
                                                map += " ";
                                        else if( mapper.grid[ x ][ y ] == 1 )
                                                map += "#";
                                        else if( mapper.grid[ x ][ y ] == 2 )
                                                map += ".";
                                }
                        }
                        map += "\n";
                }
                // The whole text is replaced on each change.
                mapArea.setText( map );
        }

        /**
         * mapArea is built in the constructor through initialize, so it exists before a caller can
         * add a listener here.
         */
        public synchronized void addKeyListener( KeyListener l ) {
                super.addKeyListener( l );
                mapArea.addKeyListener( l );
        }
}
