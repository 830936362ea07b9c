/*
 * Drives a visible RovrFrame through its private Swing fields, reached by reflection, and through
 * its first key listener. A FakeMaze made before each frame takes the frame's connection, records
 * the command lines and sends the response frames. Each test checks what the controls, the map,
 * standard output and messages.txt show. The field names used here must match RovrFrame's private
 * fields, or a lookup throws NoSuchFieldException.
 */
package org.talderix.rovr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.talderix.rovr.FakeMaze.await;
import static org.talderix.rovr.FakeMaze.logged;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.talderix.rovr.FakeMaze;
import org.talderix.rovr.map.Mapper;

/**
 * One test a job, each through a RovrFrame made visible against a FakeMaze. The frames stay
 * open, because RovrFrame.dispose ends the JVM.
 */
public class RovrFrameTest {
        private FakeMaze maze;
        private RovrFrame frame;

        @Before
        public void open() throws Exception {
                maze = new FakeMaze();
                frame = new RovrFrame();
                SwingUtilities.invokeAndWait( () -> frame.setVisible( true ) );
        }

        @After
        public void close() throws Exception {
                maze.close();
        }

        /**
         * getDeclaredField searches only the runtime class itself, not its superclasses. The cast
         * is unchecked, so a field of the wrong type fails with ClassCastException where the
         * caller assigns it.
         */
        @SuppressWarnings( "unchecked" )
        private static <T> T field( Object owner, String name ) throws Exception {
                Field field = owner.getClass().getDeclaredField( name );
                field.setAccessible( true );
                return (T) field.get( owner );
        }

        private <T> T field( String name ) throws Exception {
                return field( frame, name );
        }

        private JButton button( String text ) {
                return find( frame.getContentPane(), text );
        }

        /**
         * Depth-first search by button text: returns the first match in component order, or null
         * when no button has that text.
         */
        private static JButton find( Container container, String text ) {
                for( Component c : container.getComponents() ) {
                        if( c instanceof JButton && text.equals( ( (JButton) c ).getText() ) )
                                return (JButton) c;
                        // Every Swing component is a Container, so this walks into panels and into
                        // the components of buttons too.
                        JButton found = c instanceof Container ? find( (Container) c, text ) : null;
                        if( found != null )
                                return found;
                }
                return null;
        }

        private void press( int keyCode, char keyChar ) {
                // Calls the handler directly with the given key code and character, so keyboard
                // focus plays no part.
                frame.getKeyListeners()[ 0 ].keyPressed( new KeyEvent( frame, KeyEvent.KEY_PRESSED, 0, 0, keyCode, keyChar ) );
        }

        private JTextArea mapArea() throws Exception {
                // The map text area is two reflection hops away: the frame's mapFrame field, then
                // that object's mapArea.
                return field( field( "mapFrame" ), "mapArea" );
        }

        @Test
        public void startOpensTheWindowAndConnects() throws Exception {
                assertTrue( frame.isShowing() );
                // Waits up to five seconds for both of the frame's connections; it fails if the
                // frame never connected.
                maze.accept();
                assertNotNull( button( "Clear Map" ) );
                assertNotNull( button( "Recenter Map" ) );
                JComboBox speed = field( "speedCombo" );
                assertEquals( "20", speed.getItemAt( 5 ) );
                JComboBox autopilots = field( "autopilotComboBox" );
                assertEquals( "Lean Right", autopilots.getItemAt( 1 ) );
                assertTrue( ( (JCheckBox) field( "magnetCheckbox" ) ).isSelected() );
                assertFalse( ( (JCheckBox) field( "autopilotCheckbox" ) ).isSelected() );
                assertTrue( ( (JTextField) field( "autopilotDescription" ) ).getText().startsWith( "Goes down corridors" ) );
        }

        @Test
        public void keysSendMoves() throws Exception {
                // Three key groups, each in the order up, down, left, right, so moves[i % 4] is
                // expected for every group: for example VK_NUMPAD4 at i = 10 gives moves[2],
                // "[-15,0]". Z comes with an upper-case char.
                int[][] keys = {
                        { KeyEvent.VK_A, 'a' }, { KeyEvent.VK_Z, 'Z' }, { KeyEvent.VK_COMMA, ',' }, { KeyEvent.VK_PERIOD, '.' },
                        { KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED }, { KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED },
                        { KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED }, { KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED },
                        { KeyEvent.VK_NUMPAD8, '8' }, { KeyEvent.VK_NUMPAD2, '2' }, { KeyEvent.VK_NUMPAD4, '4' }, { KeyEvent.VK_NUMPAD6, '6' },
                };
                String[] moves = { "[0,-15]", "[0,15]", "[-15,0]", "[15,0]" };
                for( int i = 0; i < keys.length; i++ ) {
                        press( keys[ i ][ 0 ], (char) keys[ i ][ 1 ] );
                        assertEquals( moves[ i % 4 ], maze.line() );
                }
                press( KeyEvent.VK_SPACE, ' ' );
                assertEquals( "[0,0]", maze.line() );
                // Space and numpad 5 both send a stop.
                press( KeyEvent.VK_NUMPAD5, '5' );
                assertEquals( "[0,0]", maze.line() );
                press( KeyEvent.VK_Q, 'q' );
                press( KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED );
                // After q and F1, line(300) returns null on its timeout, showing that neither key
                // wrote a line.
                assertNull( maze.line( 300 ) );
        }

        @Test
        public void speedListAndKeysSetTheFactor() throws Exception {
                JComboBox speed = field( "speedCombo" );
                // Item 5 is "20", as the first test checks, so the next move down goes at 20.
                speed.setSelectedIndex( 5 );
                press( KeyEvent.VK_Z, 'z' );
                assertEquals( "[0,20]", maze.line() );
                // The 3 key sets speed 17 and moves the combo's selection to match.
                press( KeyEvent.VK_3, '3' );
                press( KeyEvent.VK_Z, 'z' );
                assertEquals( "[0,17]", maze.line() );
                assertEquals( "17", speed.getSelectedItem() );
        }

        @Test
        public void leanAddsTheSidewaysPart() throws Exception {
                JComboBox leanSpeed = field( "leanSpeedCombo" );
                JComboBox leanDirection = field( "leanDirectionCombo" );
                // Lean speed item 2 gives a sideways part of 17. Direction item 2 makes it +17,
                // item 0 makes it -17 and item 1 drops it, while the up part stays -15.
                leanSpeed.setSelectedIndex( 2 );
                leanDirection.setSelectedIndex( 2 );
                press( KeyEvent.VK_A, 'a' );
                assertEquals( "[17,-15]", maze.line() );
                leanDirection.setSelectedIndex( 0 );
                press( KeyEvent.VK_A, 'a' );
                assertEquals( "[-17,-15]", maze.line() );
                leanDirection.setSelectedIndex( 1 );
                press( KeyEvent.VK_A, 'a' );
                assertEquals( "[0,-15]", maze.line() );
        }

        @Test
        public void responsesShowPrintAndLog() throws Exception {
                JTextField status = field( "statusText" );
                String message = "hello " + System.nanoTime();
                PrintStream stdout = System.out;
                ByteArrayOutputStream printed = new ByteArrayOutputStream();
                // System.out is swapped to capture what the frame prints. The finally block
                // restores it even when an await fails.
                System.setOut( new PrintStream( printed, true ) );
                try {
                        maze.send( 0, "" );
                        maze.send( 50, message );
                        // The code-50 frame shows in the status as Response #1, although a code-0
                        // frame came in before it.
                        await( () -> status.getText().equals( "Response #1: 50 " + message ) );
                        await( () -> printed.toString().contains( "Response: 50 \"" + message + "\"" ) );
                }
                finally {
                        System.setOut( stdout );
                }
                // A frame with an empty message prints only its code, with no quoted part.
                assertTrue( printed.toString().contains( "Response: 0\n" ) );
                await( () -> logged().contains( message ) );
        }

        @Test
        public void mapMarksMovesAndHits() throws Exception {
                JTextArea map = mapArea();
                press( KeyEvent.VK_Z, 'z' );
                assertEquals( "[0,15]", maze.line() );
                // The magnet box starts checked, so after a moved response the frame sends its own
                // stop.
                maze.send( 20, "" );
                assertEquals( "[0,0]", maze.line() );
                Mapper mapper = field( "mapper" );
                await( () -> mapper.direction == 5 );
                press( KeyEvent.VK_Z, 'z' );
                maze.send( 30, "" );
                // A code-30 answer to a move down adds a '#' row below the '@'.
                await( () -> " \n@\n#\n".equals( map.getText() ) );
                button( "Recenter Map" ).doClick();
                assertEquals( "@\n.\n#\n", map.getText() );
                button( "Clear Map" ).doClick();
                assertEquals( "@\n", map.getText() );
                // Past the grid's top edge the map keeps the rover there and goes on reading responses.
                ( (JCheckBox) field( "magnetCheckbox" ) ).doClick();
                press( KeyEvent.VK_A, 'a' );
                for( int i = 0; i < 251; i++ )
                        maze.send( 20, "" );
                maze.send( 30, "" );
                JTextField status = field( "statusText" );
                // Responses sent so far: 1 + 1 + 251 + 1 = 254. The last is the code-30 frame, so
                // its number shows that every frame was read.
                await( () -> status.getText().startsWith( "Response #254: 30" ) );
                assertEquals( 0, mapper.posy );
        }

        @Test
        public void magnetStopsAfterEachStep() throws Exception {
                // The magnet box starts checked, so a moved response brings an automatic stop.
                press( KeyEvent.VK_Z, 'z' );
                assertEquals( "[0,15]", maze.line() );
                maze.send( 20, "" );
                assertEquals( "[0,0]", maze.line() );
                ( (JCheckBox) field( "magnetCheckbox" ) ).doClick();
                press( KeyEvent.VK_Z, 'z' );
                assertEquals( "[0,15]", maze.line() );
                maze.send( 20, "" );
                // Once the magnet is unchecked, no stop follows within 500 ms.
                assertNull( maze.line( 500 ) );
        }

        /** The controls that a running autopilot locks. */
        private static final String[] LOCKED = { "speedCombo", "leanSpeedCombo", "leanDirectionCombo", "magnetCheckbox", "autopilotComboBox" };

        /**
         * Picks an autopilot, checks the box and waits for the controls to lock and the first
         * commands: the check listener's stop, the autopilot's own stop and its first move down.
         */
        private JCheckBox startAutopilot( int index, String description ) throws Exception {
                JComboBox autopilots = field( "autopilotComboBox" );
                // Only indexes 0 and 1 are used, so picking the other one first makes the pick of
                // index a change of selection whatever was selected before.
                autopilots.setSelectedIndex( 1 - index );
                autopilots.setSelectedIndex( index );
                assertEquals( description, ( (JTextField) field( "autopilotDescription" ) ).getText() );
                JCheckBox box = field( "autopilotCheckbox" );
                box.doClick();
                // doClick runs the box's listeners on this thread, so the controls must already be
                // disabled when it returns.
                for( String control : LOCKED )
                        assertFalse( control, ( (Component) field( control ) ).isEnabled() );
                assertEquals( "[0,0]", maze.line() );
                assertEquals( "[0,0]", maze.line() );
                assertEquals( "[0,15]", maze.line() );
                return box;
        }

        private void awaitUnlocked( JCheckBox box ) throws Exception {
                // autopilotFinished runs on the autopilot's thread and enables autopilotComboBox last.
                JComboBox autopilots = field( "autopilotComboBox" );
                await( () -> autopilots.isEnabled() && !box.isSelected() );
                for( String control : LOCKED )
                        assertTrue( control, ( (Component) field( control ) ).isEnabled() );
        }

        @Test
        public void corridorAutopilotMapsAndEndsWhenUnchecked() throws Exception {
                JCheckBox box = startAutopilot( 0, "Goes down corridors, makes right turns, doesn't handle side branches." );
                JTextArea map = mapArea();
                // The pause lets the autopilot send its move and begin waiting before it gets the
                // moved response.
                Thread.sleep( 100 );
                maze.send( 20, "" );
                // The moved response is mapped while the autopilot runs: a blank row above the
                // '@'.
                await( () -> " \n@\n".equals( map.getText() ) );
                box.doClick();
                awaitUnlocked( box );
                String line, last = null;
                // Reads lines until 300 ms pass with none; the last line of the autopilot's run
                // must be a stop.
                while( ( line = maze.line( 300 ) ) != null )
                        last = line;
                assertEquals( "[0,0]", last );
        }

        @Test
        public void leanRightAutopilotEndsOnExit() throws Exception {
                JCheckBox box = startAutopilot( 1, "Goes down corridors while leaning right, doesn't handle mapping properly." );
                Thread.sleep( 100 );
                // Code 10 ends the autopilot: it sends a stop and the controls unlock.
                maze.send( 10, "" );
                assertEquals( "[0,0]", maze.line() );
                awaitUnlocked( box );
        }
}
