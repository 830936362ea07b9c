/*
 * Main window for driving a rover through a Client: key presses, speed and lean combos, a magnet
 * checkbox and autopilot controls all become client commands. Each movement response goes to
 * stdout, to the status field, to a StopListener and to the Mapper, and the Mapper in turn tells
 * the MapFrame to redraw. setVisible must run first: it calls initialize, which builds the GUI and
 * then wires listeners and connects, exiting the process if the connection fails. Autopilot
 * classes are created by name and run on their own thread.
 */
package org.talderix.rovr.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.talderix.rovr.autopilots.AutopilotStatus;
import org.talderix.rovr.autopilots.BaseAutopilot;
import org.talderix.rovr.map.Mapper;
import org.talderix.rovr.net.Client;
import org.talderix.rovr.net.MovementListener;
import org.talderix.rovr.net.MovementListenerStdout;
import org.talderix.rovr.net.MovementListenerTextField;

public class RovrFrame extends JFrame {

        /**
         * The autopilot combo and both autopilot listeners index this array by the combo's
         * selected index.
         */
        private static final String[] AUTOPILOT_LIST = {
                        "org.talderix.rovr.autopilots.CorridorAutopilot",
                        "org.talderix.rovr.autopilots.LeanRightAutopilot",
        };

        /**
         * setVisible calls initialize on every call, so this flag keeps the GUI from being built
         * twice.
         */
        private boolean initialized = false;
        private Actions actions = new Actions();
        /**
         * Stays null until initializeEvents creates and connects it.
         */
        private Client client = null;
        /**
         * A single adapter is attached to nearly every component, so movement keys work whichever
         * one holds focus.
         */
        private RovrKeyAdapter rovrKeyAdapter = new RovrKeyAdapter( this );
        private Mapper mapper = new Mapper();
        private MapFrame mapFrame = new MapFrame( mapper );
        /**
         * The items are ordered so that index plus 15 equals the shown value: index 0 is 15 and
         * index 5 is 20.
         */
        private JComboBox speedCombo = new JComboBox( new String[] { "15", "16", "17", "18", "19", "20" } );
        private JComboBox leanSpeedCombo = new JComboBox( new String[] { "15", "16", "17", "18", "19", "20" } );
        /**
         * Index minus 1 gives the lean sign: left is -1, none is 0, right is 1.
         */
        private JComboBox leanDirectionCombo = new JComboBox( new String[] { "left", "none", "right" } );
        private JTextArea instructionText;
        private JTextField statusText;
        private JCheckBox magnetCheckbox = new JCheckBox( "Magnet" );
        private JCheckBox autopilotCheckbox = new JCheckBox( "Autopilot" );
        /**
         * Replaced by the combo's item listener and by the autopilot checkbox listener.
         */
        private BaseAutopilot autopilot = null;
        private JComboBox autopilotComboBox = new JComboBox();
        private JTextField autopilotDescription = new JTextField( " " );



        private static final String INSTRUCTIONS = "Movement is done using the keys 'A' and 'Z'"
                        + " on the left hand for up/down and ',' and '.' on the right hand "
                        + "for left/right.  Arrow keys also work.  Use numbers 1 through 5 to "
                        + "adjust speed.  Press [SPACE] to stop all movement.";

        /**
         * The GUI is built first because initializeEvents uses statusText and instructionText.
         * initializeEvents is not guarded, so each call creates a new Client and connects again.
         */
        public void initialize() {
                initializeGui();
                initializeEvents();
                // Closing the window therefore calls dispose, which here ends the process.
                setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
        }

        private void initializeGui() {

                JPanel centerPanel = new JPanel();

                if( initialized )
                        return;

                initialized = true;

                setSize( 600, 200 );
                Dimension windowSize = getSize();
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // This centers the window: on a 1920x1080 screen the 600x200 frame goes to (660,
                // 440).
                setLocation( screenSize.width / 2 - windowSize.width / 2, screenSize.height / 2 - windowSize.height / 2 );

                Container pane = getContentPane();
                pane.setLayout( new BorderLayout() );
                centerPanel.setLayout( new BorderLayout() );

                instructionText = new JTextArea();
                instructionText.setLineWrap( true );
                instructionText.setText( INSTRUCTIONS );
                instructionText.setEditable( false );
                instructionText.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
                instructionText.setForeground( Color.BLACK );
                instructionText.setBackground( pane.getBackground() );
                instructionText.setMinimumSize( new Dimension( 100, 100 ) );
                instructionText.setWrapStyleWord( true );
                centerPanel.add( new JScrollPane( instructionText ), BorderLayout.NORTH );
                pane.add( centerPanel, BorderLayout.CENTER );

                statusText = new JTextField();
                statusText.setEditable( false );
                statusText.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
                statusText.setForeground( Color.BLACK );
                statusText.setBackground( pane.getBackground() );
                // MovementListenerTextField writes each movement response into this field.
                pane.add( new JScrollPane( statusText ), BorderLayout.SOUTH );

                // BorderLayout keeps one component per region, so the map panel takes the CENTER
                // region that centerPanel was given above.
                pane.add( mapFrame, BorderLayout.CENTER );

                JPanel buttonPanel = new JPanel();
                buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.Y_AXIS ) );

                JPanel buttonSubPanel = new JPanel();
                buttonSubPanel.setLayout( new BoxLayout( buttonSubPanel, BoxLayout.X_AXIS ) );
                JButton button = new JButton( "Clear Map" );
                button.setActionCommand( "clearmap" );
                button.addActionListener( actions );
                // Buttons take focus when clicked, so they also carry the key adapter.
                button.addKeyListener( rovrKeyAdapter );
                buttonSubPanel.add( button );
                button = new JButton( "Recenter Map" );
                button.setActionCommand( "recentermap" );
                button.addActionListener( actions );
                button.addKeyListener( rovrKeyAdapter );
                buttonSubPanel.add( button );
                buttonSubPanel.add( new JLabel( "Speed:" ) );
                buttonSubPanel.add( speedCombo );
                speedCombo.setSize( 30, speedCombo.getHeight() );
                buttonSubPanel.add( new JLabel( "Lean:" ) );
                buttonSubPanel.add( leanSpeedCombo );
                buttonSubPanel.add( leanDirectionCombo );
                leanDirectionCombo.setSize( 30, leanDirectionCombo.getHeight() );
                // Index 1 is "none" and index 0 is "15". Action listeners are only added in
                // initializeEvents, so these selections send nothing to the client.
                leanDirectionCombo.setSelectedIndex( 1 );
                leanSpeedCombo.setSize( 30, leanSpeedCombo.getHeight() );
                leanSpeedCombo.setSelectedIndex( 0 );
                buttonSubPanel.add( magnetCheckbox );

                buttonPanel.add( buttonSubPanel );
                buttonSubPanel = new JPanel();
                buttonSubPanel.setLayout( new BoxLayout( buttonSubPanel, BoxLayout.X_AXIS ) );

                for( int i = 0; i < AUTOPILOT_LIST.length; i++ ) {
                        try {
                                // newInstance needs a public no-argument constructor. A class that
                                // fails to load or cast is skipped silently and gets no combo
                                // entry.
                                BaseAutopilot autopilot = (BaseAutopilot) Class.forName( AUTOPILOT_LIST[ i ] ).newInstance();
                                autopilotComboBox.addItem( autopilot.moduleName );
                                // Only the first list entry's description is shown at start; later
                                // changes come from AutopilotComboItemListener.
                                if( i == 0 )
                                        autopilotDescription.setText( autopilot.moduleDescription );
                        }
                        catch( Throwable t ) {
                        }
                }
                autopilotComboBox.setSize( 80, autopilotComboBox.getHeight() );
                autopilotDescription.setSize( 300, autopilotDescription.getHeight() );
                autopilotDescription.setEditable( false );
                autopilotDescription.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
                autopilotDescription.setForeground( Color.BLACK );
                autopilotDescription.setBackground( pane.getBackground() );
                autopilotDescription.setFont( new Font( "SansSerif", Font.PLAIN, 9 ) );
                // Keeps the start of a long description in view.
                autopilotDescription.setCaretPosition( 0 );
                buttonSubPanel.add( autopilotComboBox );
                buttonSubPanel.add( autopilotCheckbox );
                buttonSubPanel.add( autopilotDescription );

                buttonPanel.add( buttonSubPanel );

                pane.add( buttonPanel, BorderLayout.NORTH );
        }

        private void initializeEvents() {
                client = new Client();
                client.addMovementListener( new MovementListenerStdout() );
                client.addMovementListener( new MovementListenerTextField( statusText ) );
                // Together with the next line, this chains each movement response from the client
                // to the mapper and then to mapFrame.mapChanged.
                client.addMovementListener( mapper );
                mapper.addMapChangeListener( mapFrame );
                // Registered before connect, like the other listeners, so responses are handled
                // from the start.
                client.addMovementListener( new StopListener() );
                addKeyListener( rovrKeyAdapter );
                instructionText.addKeyListener( rovrKeyAdapter );
                statusText.addKeyListener( rovrKeyAdapter );
                speedCombo.addKeyListener( rovrKeyAdapter );
                leanDirectionCombo.addKeyListener( rovrKeyAdapter );
                leanSpeedCombo.addKeyListener( rovrKeyAdapter );
                magnetCheckbox.addKeyListener( rovrKeyAdapter );
                autopilotCheckbox.addKeyListener( rovrKeyAdapter );
                // MapFrame overrides addKeyListener to add the adapter to its text area as well.
                mapFrame.addKeyListener( rovrKeyAdapter );
                speedCombo.setActionCommand( "speed" );
                speedCombo.addActionListener( actions );
                // Both lean combos share the "lean" command, so a change in either resends both
                // direction and speed.
                leanSpeedCombo.setActionCommand( "lean" );
                leanSpeedCombo.addActionListener( actions );
                leanDirectionCombo.setActionCommand( "lean" );
                leanDirectionCombo.addActionListener( actions );
                // The magnet starts on, so StopListener halts the rover after each movement
                // response until the box is cleared.
                magnetCheckbox.setSelected( true );
                autopilotCheckbox.setSelected( false );
                autopilotCheckbox.addActionListener( new AutopilotCheckListener() );
                autopilotComboBox.addItemListener( new AutopilotComboItemListener() );
                try {
                        // On any failure to connect, the user sees a dialog and the process exits
                        // with status 0.
                        client.connect();
                }
                catch( Throwable t ) {
                        JOptionPane.showMessageDialog( this, "Could not connect to maze program", "Fatal Error", JOptionPane.ERROR_MESSAGE );
                        System.exit( 0 );
                }
        }

        public class Actions implements ActionListener {
                /**
                 * Dispatches on the command string; a null command becomes "" and matches no
                 * branch.
                 */
                public void actionPerformed( ActionEvent e ) {
                        String command = e.getActionCommand();
                        command = command == null ? "" : command;
                        if( command.equals( "showmap" ) ) {
                                mapFrame.setVisible( true );
                                instructionText.grabFocus();
                        }
                        else if( command.equals( "clearmap" ) ) {
                                mapper.clear();
                        }
                        else if( command.equals( "recentermap" ) ) {
                                try {
                                        // A failed stop is ignored, so the map is still
                                        // recentered.
                                        client.sendCommand( Client.COMMAND_STOP );
                                }
                                catch( Exception ex ) {
                                }
                                mapper.recenter();
                        }
                        else if( command.equals( "speed" ) ) {
                                client.setMoveFactor( speedCombo.getSelectedIndex() + 15 );
                        }
                        else if( command.equals( "lean" ) ) {
                                // Example: "right" with speed "17" gives setLean(1, 17).
                                client.setLean( leanDirectionCombo.getSelectedIndex() - 1, leanSpeedCombo.getSelectedIndex() + 15 );
                        }
                }
        }

        /**
         * Overridden so that closing the frame ends the process rather than only releasing the
         * window.
         */
        public void dispose() {
                System.exit( 0 );
        }

        /**
         * initialize runs before the frame is shown, so the GUI exists and the client is connected
         * first.
         */
        public void setVisible( boolean b ) {
                initialize();
                super.setVisible( b );
        }

        // command codes follow the numeric keypad: 8 up, 2 down, 4 left, 6 right, 5 stop
        void movementKey( int key ) {
                // Codes come from RovrKeyAdapter. KeyEvent.VK_1 to VK_5, VK_PERIOD, VK_COMMA and
                // VK_SPACE equal the ASCII values of the characters they name, so typed characters
                // and mapped key codes meet here. If sendCommand throws, the mapper.direction
                // assignment after it is skipped and keeps its old value.
                try {
                        switch( key ) {
                        case 'z':
                                client.sendCommand( Client.COMMAND_DOWN );
                                mapper.direction = Client.COMMAND_DOWN;
                                break;
                        case 'a':
                                client.sendCommand( Client.COMMAND_UP );
                                mapper.direction = Client.COMMAND_UP;
                                break;
                        case KeyEvent.VK_PERIOD:
                                client.sendCommand( Client.COMMAND_RIGHT );
                                mapper.direction = Client.COMMAND_RIGHT;
                                break;
                        case KeyEvent.VK_COMMA:
                                client.sendCommand( Client.COMMAND_LEFT );
                                mapper.direction = Client.COMMAND_LEFT;
                                break;
                        case KeyEvent.VK_1:
                        case KeyEvent.VK_2:
                        case KeyEvent.VK_3:
                        case KeyEvent.VK_4:
                        case KeyEvent.VK_5:
                                // Keys '1'..'5' select combo indices 0..4, so '3' gives index 2 and
                                // factor 17, as the list shows. Changing the selection also fires
                                // the combo's "speed" action.
                                speedCombo.setSelectedIndex( key - KeyEvent.VK_1 );
                                client.setMoveFactor( speedCombo.getSelectedIndex() + 15 );
                                break;
                        case KeyEvent.VK_SPACE:
                                client.sendCommand( Client.COMMAND_STOP );
                                mapper.direction = Client.COMMAND_STOP;
                                break;
                        default:
                                break;
                        }
                }
                catch( Exception e ) {
                        System.out.println( "Error sending command!" );
                }
        }

        public static void main( String[] args ) {
                // setVisible triggers initialize, so this one call builds, wires and connects the
                // window.
                new RovrFrame().setVisible( true );
        }

        /**
         * Turns any key into one of the codes movementKey handles, or into 0 for none.
         */
        public static class RovrKeyAdapter extends KeyAdapter {
                private final RovrFrame rovrFrame;

                public RovrKeyAdapter( RovrFrame rovrFrame ) {
                        this.rovrFrame = rovrFrame;
                }

                public void keyPressed( KeyEvent e ) {
                        int rovrKey = 0;
                        // Typed characters are checked first. The key-code switch runs after and
                        // overrides them, so arrow and numpad keys win. For Up the key char is
                        // undefined and the first switch leaves 0, then VK_UP sets 'a'.
                        switch( e.getKeyChar() ) {
                        case 'z':
                        case 'Z':
                                rovrKey = 'z';
                                break;
                        case 'A':
                        case 'a':
                                rovrKey = 'a';
                                break;
                        case '.':
                                rovrKey = KeyEvent.VK_PERIOD;
                                break;
                        case ',':
                                rovrKey = KeyEvent.VK_COMMA;
                                break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                                rovrKey = e.getKeyChar();
                                break;
                        case ' ':
                                rovrKey = KeyEvent.VK_SPACE;
                                break;
                        default:
                                break;
                        }
                        // Numpad keys are matched by code, so numpad 8 maps to up even though its
                        // character '8' has no case above.
                        switch( e.getKeyCode() ) {
                        case KeyEvent.VK_KP_DOWN:
                        case KeyEvent.VK_DOWN:
                        case KeyEvent.VK_NUMPAD2:
                                rovrKey = 'z';
                                break;
                        case KeyEvent.VK_KP_UP:
                        case KeyEvent.VK_UP:
                        case KeyEvent.VK_NUMPAD8:
                                rovrKey = 'a';
                                break;
                        case KeyEvent.VK_KP_RIGHT:
                        case KeyEvent.VK_RIGHT:
                        case KeyEvent.VK_NUMPAD6:
                                rovrKey = KeyEvent.VK_PERIOD;
                                break;
                        case KeyEvent.VK_KP_LEFT:
                        case KeyEvent.VK_LEFT:
                        case KeyEvent.VK_NUMPAD4:
                                rovrKey = KeyEvent.VK_COMMA;
                                break;
                        case KeyEvent.VK_NUMPAD5:
                                rovrKey = KeyEvent.VK_SPACE;
                                break;
                        default:
                                break;
                        }
                        // Keys that matched neither switch leave 0 and are ignored.
                        if( rovrKey != 0 )
                                rovrFrame.movementKey( rovrKey );
                }
        }

        public class StopListener implements MovementListener {
                /**
                 * After every movement response, with the magnet on and no autopilot, a stop is
                 * sent and the mapper's direction is set to match. Motion started by a key
                 * therefore ends once a response arrives.
                 */
                public void movementResponse( int code, String message ) {
                        try {
                                // A failed stop is ignored, so the direction is not updated.
                                if( magnetCheckbox.isSelected() && !autopilotCheckbox.isSelected() ) {
                                        client.sendCommand( Client.COMMAND_STOP );
                                        mapper.direction = Client.COMMAND_STOP;
                                }
                        }
                        catch( Exception e ) {
                        }
                }
        }

        public class AutopilotComboItemListener implements ItemListener {
                /**
                 * A new instance is created only to read its description and is stored in
                 * autopilot. If creation fails, the message stays "" and the description field is
                 * cleared.
                 */
                public void itemStateChanged( ItemEvent e ) {
                        String message = "";
                        try {
                                autopilot = (BaseAutopilot) Class.forName( AUTOPILOT_LIST[ autopilotComboBox.getSelectedIndex() ] ).newInstance();
                                message = autopilot.moduleDescription;
                        }
                        catch( Throwable t ) {
                        }
                        autopilotDescription.setText( message );
                        autopilotDescription.setCaretPosition( 0 );
                }
        }

        /**
         * Passed to each autopilot as its AutopilotStatus, so the autopilot can hand control back
         * through autopilotFinished.
         */
        public class AutopilotCheckListener implements ActionListener, AutopilotStatus {
                public void actionPerformed( ActionEvent e ) {
                        System.out.println( "Check listener fired" );
                        // This runs on both checking and unchecking: any current autopilot has
                        // running cleared and a stop is sent before a new start is considered.
                        if( autopilot != null ) {
                                autopilot.running = false;
                        }
                        autopilot = null;
                        try {
                                client.sendCommand( Client.COMMAND_STOP );
                        }
                        catch( Exception ex ) {
                        }
                        if( autopilotCheckbox.isSelected() ) {
                                try {
                                        // While an autopilot runs, its settings and choice can't
                                        // be changed; autopilotFinished enables these controls
                                        // again.
                                        speedCombo.setEnabled( false );
                                        leanSpeedCombo.setEnabled( false );
                                        leanDirectionCombo.setEnabled( false );
                                        magnetCheckbox.setEnabled( false );
                                        autopilotComboBox.setEnabled( false );
                                        try {
                                                // For a checkbox click this sleep runs on the event
                                                // dispatch thread, so the window takes no input for
                                                // that second. It also gives the previous autopilot
                                                // thread a second after running was cleared before a
                                                // new one starts.
                                                Thread.sleep( 1000 );
                                        }
                                        catch( Throwable t ) {
                                        }
                                        try {
                                                // A fresh instance is made for each start, and
                                                // setObjects runs before its thread starts.
                                                autopilot = (BaseAutopilot) Class.forName( AUTOPILOT_LIST[ autopilotComboBox.getSelectedIndex() ] ).newInstance();
                                                autopilot.setObjects( this, client, mapper );
                                                new Thread( autopilot ).start();
                                        }
                                        catch( Throwable t ) {
                                                // If starting fails, the controls are restored and
                                                // the checkbox is cleared.
                                                autopilotFinished();
                                        }
                                }
                                catch( Exception ex ) {
                                }
                        }
                }

                public void autopilotFinished() {
                        speedCombo.setEnabled( true );
                        leanSpeedCombo.setEnabled( true );
                        leanDirectionCombo.setEnabled( true );
                        magnetCheckbox.setEnabled( true );
                        // setSelected does not fire an ActionEvent, so clearing the box here does
                        // not run actionPerformed again.
                        autopilotCheckbox.setSelected( false );
                        autopilotComboBox.setEnabled( true );
                }
        }
}
