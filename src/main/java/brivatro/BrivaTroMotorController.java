/*
 * Drives a motor board by exchanging 64-byte messages on one high-priority background thread,
 * which the constructor starts. Callers request a connection state and queue target positions. The
 * thread switches between the real and the simulated link and reads the board configuration once
 * per connection. Each cycle it takes at most one queued move, and every BrivaTroMotor fills its
 * own 8-byte slot of the shared message. Master slots are then copied to slaves, probe and output
 * bytes are added, the message is sent and the reply is decoded. Decoding updates the queue flags,
 * probe and input state, and wakes threads blocked in flush.
 */
package brivatro;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;

import obladex.Main;
import obladex.PluginMethods;
import obladex.ToadCommLogger;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Random;

import brivatro.simulator.BrivaTroSimulator2;

public class BrivaTroMotorController implements MotorController
{
    /**
     * Link to the board, implemented by the real device and by the simulator. Opening and closing
     * return the connection state that results, and sendMessage trades one outgoing message for
     * the board's reply array.
     */
    public interface ToadPlusCommInterface {
        ConnectionState tryToOpenDevice();
        ConnectionState tryToCloseDevice();
        byte[] sendMessage(byte[] message) throws IOException, InterruptedException;
        boolean getAccessDenied();
    }

    final boolean FW201 = true;

    private ToadCommLogger m_ToadCommLogger;

    /**
     * Passed to the comm logger with every message; byte 0 is 1 between startRunning and
     * stopRunning, and 0 otherwise.
     */
    private byte[] m_Running = new byte[16];

    /**
     * Every BrivaTroMotor gets this same array in its constructor; motor i owns bytes i*8 to
     * i*8+7. The background thread also writes byte 49 (probe command), byte 50 (digital outputs)
     * and byte 52 (analog output) before each send.
     */
    private volatile byte[] m_MessageData = new byte[64]; //this array is the message to be sent to the board

    private volatile boolean m_TestModeEnabled = false;

    /**
     * Together these give getVelocityFactor; m_NCOFreq is replaced by the value the board reports
     * in getBrivaTroConfig.
     */
    private volatile double m_NCOSize = 65536;
    private volatile double m_NCOFreq = 100e3;

    /**
     * Active link, null while nothing is open; it is either m_ToadPlusActualDevice or
     * m_ToadPlusSimulatedDevice.
     */
    private volatile ToadPlusCommInterface m_ToadPlusComm;
    private volatile ToadPlusCommInterface m_ToadPlusActualDevice;
    private volatile ToadPlusCommInterface m_ToadPlusSimulatedDevice;
    /**
     * Written by setConnectionState on any thread; the background thread compares it with
     * m_ConnectionState every loop and acts on any difference.
     */
    private volatile ConnectionState m_RequesteConnectionState = ConnectionState.SHUTDOWN;
    private volatile ConnectionState m_ConnectionState = ConnectionState.SHUTDOWN;
    private volatile Thread m_RealTimeThread;
    
    private volatile int m_NumberOfMotors;

    private volatile String m_VersionString = null;
    private volatile int m_VersionMajor;
    private volatile int m_VersionMinor;
    private volatile int m_VersionBuxFix;
    
    /**
     * Set by handleResponse from mach motors only: full stops the background thread from taking
     * moves, and empty lets flush return.
     */
    private volatile boolean m_MachMotorQueuesFull = false;
    private volatile boolean m_MachMotorQueuesEmpty = true;
    public volatile BrivaTroMotor [] m_Motors;

    private volatile boolean m_ProbePolarity = true; //TRUE -> normally closed (asserted when grounded)
    private volatile boolean m_ProbeInput;
    private volatile boolean m_InManualMode;
    private volatile boolean m_ArcTransferInput;
    private volatile boolean m_ProbeAsserted;
    private volatile boolean m_ProbeArmed;
    private volatile boolean m_ProbeTriggered;

    private volatile int []m_ProbePosition; //keep last probed position

    /**
     * Holds positions from queueMove until the background thread polls them; queueMove keeps it at
     * 16 entries or fewer.
     */
    private volatile Queue<int[]> m_MoveQueue = new ArrayDeque<>(1);
    /**
     * Monitor notified after every decoded response; flush waits on it.
     */
    Object m_MessageReceivedSema4 = new Object();

    private volatile long m_NanoTime0;
    /**
     * One bit per channel 0 to 7, set by setDigitalOutput and copied to message byte 50 on each
     * cycle.
     */
    private volatile byte m_DigitalOutputs;
    private volatile byte m_AnalogOutput;
    private volatile int m_AnalogInput;

    public volatile BrivaTroSimulator2 m_Simulator;
    
    private volatile int [] m_Motor2Axis; //stepper motor => axis assignment
    
    /**
     * When set, the next cycle overwrites message byte 0 with 's' and clears the flag.
     */
    private static boolean m_TestWatchdog = false;
    
    //debugging variables:
    private boolean m_IsRunning;

    /**
     * Each debug-log method returns at once while this is null.
     */
    BufferedWriter m_DebugWriter;
    volatile String m_DebugMachcode;
    private int [] m_TestPhase;
    private int [] m_TestCounter;
    long t0;

    /**
     * Stores the string form of the machcode, or the text "null" when none is given.
     */
    public void setDebugMachcode(Machcode machcode) {
        m_DebugMachcode = machcode == null ? "null" : machcode.toString();
    }

    private void openDebugLog() {
    }
    /**
     * Closes and drops the writer; exceptions are printed, not thrown.
     */
    private void closeDebugLog() {
        if(m_DebugWriter == null)
            return;
        try {
        	System.out.println("closing debug log");
        	m_DebugWriter.close();
            m_DebugWriter = null;
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
    /**
     * Writes '|' followed by two hex digits for each of the first 64 bytes, so the message must
     * hold at least 64 bytes. A null message is written as "null".
     */
    private void writeDebugLog(byte [] message) {
        if(m_DebugWriter == null)
            return;
        try {
	        StringBuffer sb = new StringBuffer();
	        sb.append("|");
	        
	        if(message != null)
	        {
	        	for(int i=0; i<64; i++)
			    {
	        		sb.append(String.format("%02X", message[i]));
			    }
	        }
	        else
	        	sb.append("null");
	        m_DebugWriter.write(sb.toString());
	        m_DebugWriter.flush();
        } catch(Exception e) {
            System.err.println("debug log write exception " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }
    /**
     * Starts a log line with the 16-digit hex time in milliseconds, then 'F' if mach queues are
     * full and 'N' if a move was taken this cycle.
     */
    private void debugLogNewLine(boolean queuesFull, boolean moveAvailable) {
        if(m_DebugWriter == null)
            return;
        try {
            m_DebugWriter.write(String.format("%016X|%c%c", System.currentTimeMillis(), queuesFull ? 'F' : '-', moveAvailable ? 'N' : '-'));
        } catch(Exception e) {
            System.err.println("debug log write exception " + e.getClass().getSimpleName() + " " + e.getMessage());
        }       
    }
    private void debugLogEndLine() {
        if(m_DebugWriter == null)
            return;
        try {
            m_DebugWriter.write("\n");
            m_DebugWriter.flush();
        } catch(Exception e) {
            System.err.println("debug log write exception " + e.getClass().getSimpleName() + " " + e.getMessage());
        }       
    }
    
// /////
// ///// MotorController interface implementation
// /////
    
    @Override
	public String getVersion()
	{
		return m_VersionString;
	}

	/**
	 * While the board is open but its configuration has not been read, this reports
	 * CONTROLLER_FOUND instead of CONNECTED.
	 */
	@Override
    public ConnectionState getConnectionState()
    {
        //m_ConnectionState is modified on background thread, just return what it is at the moment
    	if(m_ConnectionState == ConnectionState.CONNECTED)
    	{
    		if(!m_GotConfig)
    			return ConnectionState.CONTROLLER_FOUND;
    	}
        return m_ConnectionState;
    }

    /**
     * Acts only when the simulator is the active link. It clears m_GotConfig and the version so
     * the next connection reads the configuration again.
     */
    private void closeSimulatedDevice()
    {
        if(m_ToadPlusComm == m_ToadPlusSimulatedDevice)
        {
            m_ToadPlusComm.tryToCloseDevice();
            m_ToadPlusComm = null;
            m_GotConfig = false;
            m_VersionString = null;
        }
    }
    private void closeActualDevice()
    {
        if(m_ToadPlusComm == m_ToadPlusActualDevice)
        {
            m_ToadPlusComm.tryToCloseDevice();
            m_ToadPlusComm = null;
            m_GotConfig = false;
            m_VersionString = null;
        }
    }

	/**
	 * Only records the request; the actual switch happens later on the background thread in
	 * tryToSetConnectionState.
	 */
	@Override
    public void setConnectionState(ConnectionState connectionState)
    {
        //the background thread picks up the requested state
        m_RequesteConnectionState = connectionState;
    }

    /**
     * Disables every mach motor in its own slot and mirrors that slot to its slave unless either
     * is homing. It then sends the message at once, so the board drops motor current before the
     * link closes. Exceptions are printed and do not stop the shutdown.
     */
    private void turnOffMotorCurrents()
    {
    	try
    	{
	        for(int i=0; i<m_NumberOfMotors; i++) {
	            if(m_Motors[i].isMachMotor()) {
	                m_Motors[i].disableMotor();
	                int s = m_Motors[i].getSlave();
	                if(s >= 0) {
	                	if(m_Motors[i].isHoming() || m_Motors[s].isHoming())
	                		continue; //homing about to start, don't touch the messages
	                    System.arraycopy(m_MessageData, i * 8, m_MessageData, s * 8, 8); //copy enable/disable to slaves
	                }
	            }
	        }
	        if(m_ToadPlusComm != null) {
	            m_ToadPlusComm.sendMessage(m_MessageData);
	        }
    	}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * this is a blocking method, think what you're doing when you call it
     */
    public void tryToSetConnectionState()
    {
        if(m_RequesteConnectionState == ConnectionState.CONNECTED)
        {
            closeSimulatedDevice();
            Main.m_ToadCommLogger.stopLogging();
            m_ConnectionState = m_ToadPlusActualDevice.tryToOpenDevice();
            if(m_ConnectionState == ConnectionState.CONNECTED)
            {
                m_ToadPlusComm = m_ToadPlusActualDevice;
            }
        }
        else if(m_RequesteConnectionState == ConnectionState.SIMULATION)
        {
            closeActualDevice();
            Main.m_ToadCommLogger.stopLogging();
            m_ConnectionState = m_ToadPlusSimulatedDevice.tryToOpenDevice();
            if(m_ConnectionState == ConnectionState.SIMULATION)
            {
                m_ToadPlusComm = m_ToadPlusSimulatedDevice;
            }
        }
        else if(m_RequesteConnectionState == ConnectionState.SHUTDOWN)
        {
            turnOffMotorCurrents();
            closeSimulatedDevice();
            closeActualDevice();
            Main.m_ToadCommLogger.stopLogging();
            m_ConnectionState = ConnectionState.SHUTDOWN;
        }
        else
            throw new IllegalArgumentException("Bad request " + m_RequesteConnectionState);

        // The debug log is opened only for the real device and closed in every other state.
        if(m_ConnectionState == ConnectionState.CONNECTED)
            openDebugLog();
        else
            closeDebugLog();
    }

    //called from outside into the background thread
	@Override
	public void queueMove(int[] positions) throws Exception {
		if( m_ConnectionState != ConnectionState.CONNECTED && m_ConnectionState != ConnectionState.SIMULATION)
			throwNotConnected();
		synchronized(m_MoveQueue)
		{
		    //wait with a time limit until the queue has room
	    	while(m_MoveQueue.size() >= 16)
				m_MoveQueue.wait(100);
			m_MoveQueue.add(positions);
			m_MoveQueue.notifyAll(); //wake up any threads blocked, waiting for the move queue
		}
	}

	@Override
	public boolean startJogging(int motor, boolean plus) throws Exception
	{
		return m_Motors[motor].startJogging(plus);
	}

	@Override
	public void stopJogging(int motor) throws Exception {
		m_Motors[motor].stopJogging();
	}

	/**
	 * Homing is started on the motor and on its slave, if it has one, so both start together.
	 */
	@Override
	public void startHoming(int motor, int homeDirection) {
		m_Motors[motor].startHoming(homeDirection);
		int slave = m_Motors[motor].getSlave();
		if(slave >= 0)
			m_Motors[slave].startHoming(homeDirection);
	}

	@Override
	public void stopHoming(int motor) {
		m_Motors[motor].stopHoming();
		int slave = m_Motors[motor].getSlave();
		if(slave >= 0)
			m_Motors[slave].stopHoming();
	}

	/**
	 * True only when the motor and its slave, if any, have both been reset.
	 */
	@Override
	public boolean isPositionReset(int motor)
	{
		if(!m_Motors[motor].isPositionReset())
			return false;
		else
		{
			int slave = m_Motors[motor].getSlave();
			if(slave >= 0)
				return m_Motors[slave].isPositionReset();
		}
		return true;
	}

	@Override
	public void abortAll() {
		for(int i=0; i<m_NumberOfMotors; i++) {
            m_Motors[i].abortAll();
        }
	}

	@Override
	public void setPosition(int motor, int position) {
		m_Motors[motor].setPosition(position);
	}

	/**
	 * Returns a new array each call, holding the motors' current positions.
	 */
	@Override
	public int[] getMotorPosition() {
		int [] position = new int[m_NumberOfMotors];
		for(int i = 0; i < m_NumberOfMotors; i++) {
  		 	position[i] = m_Motors[i].getPosition();
        }
		return position;
	}

	@Override
	public void armProbe(boolean arm) {
	    m_ProbeArmed = arm;
	}

	@Override
	public int[] getProbePosition() {
		return m_ProbePosition;
	}

	/**
	 * With the defaults this is 65536 / 100000 = 0.65536. After configuration it uses the
	 * frequency reported by the board.
	 */
	@Override
	public double getVelocityFactor()
	{
		return m_NCOSize / m_NCOFreq;
	}

    /**
     * Reports OFFLINE whenever neither the board nor the simulator is open.
     */
    @Override
    public MotorState getMotorState(int motor)
    {
        if( m_ConnectionState != ConnectionState.CONNECTED && m_ConnectionState != ConnectionState.SIMULATION)
            return MotorState.OFFLINE;
        else
            return m_Motors[motor].getMotorState();
    }

	@Override
	public void emergencyStop() {
	}

	@Override
	public void flush() throws InterruptedException
	{
	    for(int i=0; i<2; i++)
	    {
	        // Two passes, each waiting at least once, so an empty flag set before this call is
	        // never accepted on its own; each wait ends on a response notification or after 200
	        // ms. Moves still waiting in m_MoveQueue keep it waiting too.
	        synchronized (m_MessageReceivedSema4) {
    	        do
    	        {
                    m_MessageReceivedSema4.wait(200);
    	        } while( !m_MachMotorQueuesEmpty || !m_MoveQueue.isEmpty());  
	        }
	    }
	}

    private void measureCpuUtilisation() {
    }

    @Override
	public void setPairXA(boolean pair) {
	}

// /////
// ///// MotorController interface implementation done
// /////


// /////
// ///// helper methods
// /////

	private void testMode(byte []message) throws InterruptedException, IOException
	{
        if(m_TestPhase == null)
        {
            m_TestPhase = new int[m_NumberOfMotors];
            m_TestCounter = new int[m_NumberOfMotors];
        }

        for(int i=0; i<m_NumberOfMotors; i++)
        {
        	int j = i*8;
            int speed = 0;
            message[j+1] = BrivaTroMotor.FLAG_ENABLE;

            switch(m_TestPhase[i])
            {
                case 0: speed= 0; break;
                case 1: speed= 20; break;
                case 2: speed= 0; break;
                case 3: speed= -20; break;
            }
            if(speed != 0) 
            	message[j+1] |= BrivaTroMotor.FLAG_JOGGING; //Jogging + or -
            if(m_Motors[i].queueSize() < 7)
            {
	            if(--m_TestCounter[i] < 0)
	            {
	                m_TestCounter[i] = 10;
	                m_TestPhase[i] = (m_TestPhase[i] + 1) % 4;
	                System.out.println("motor " + i + " test phase " + m_TestPhase[i]);
	            }
	            // With the default factor, speed 20 gives (int)(20 * 0.65536 * 100) = 1310, sent
	            // as low byte then high byte.
	            int velocity = (int) (Math.abs(speed) * getVelocityFactor() * 100.0);
	            message[j+0] = BrivaTroMotor.CMD_MOVE;
	            message[j+2] = (byte)speed;
	            message[j+3] = (byte) (speed >> 8);
	            message[j+4] = (byte) (velocity & 0xff);
	            message[j+5] = (byte) ((velocity >>> 8) & 0xff);
            }
        }

	}

	/**
	 * Sends a request with 0xfe in byte 0 and 1 in byte 1. The reply carries major, minor and
	 * bug-fix version in bytes 0 to 2, the motor count in byte 3, and the NCO frequency as a
	 * little-endian 32-bit value in bytes 4 to 7. A major version of 0 leaves m_GotConfig false,
	 * so the request repeats on every cycle.
	 */
	private void getBrivaTroConfig() throws IOException, InterruptedException {
        byte [] msg = new byte[64];
        
        msg[0] = (byte)0xfe;
        msg[1] = 1;
        byte [] config = m_ToadPlusComm.sendMessage(msg);
        
        m_VersionMajor = 0xff & config[0];
        m_VersionMinor = 0xff & config[1];
        m_VersionBuxFix = 0xff & config[2];
        m_NumberOfMotors = 0xff & config[3];
        
        // Example: bytes A0 86 01 00 give 0x0186A0 = 100000.
        m_NCOFreq = (0xff&config[4]) + ((0xff&config[5])<<8) + ((0xff&config[6])<<16) + ((0xff&config[7])<<24);
        m_VersionString = String.format("%d.%d.%d-%d", m_VersionMajor, m_VersionMinor, m_VersionBuxFix, m_NumberOfMotors);
        if((config[62] & 8) == 0)
        	m_VersionString += " (Wathdog reset detected)";
        if(m_VersionMajor == 0)
        {
        	System.err.println("Error, TOAD4 firmware major version number is 0");
        }
        else
        	m_GotConfig = true;
        
        // The same buffer is reused; each mach motor's position is marked unset and its slot gets
        // CMD_REINIT_MOTOR.
        for(int i=0; i<m_NumberOfMotors; i++)
        {
            if(m_Motors[i].isMachMotor())
            {
                m_Motors[i].unsetPosition();
                msg[i*8 + 0] = CMD_REINIT_MOTOR;
            }
        }
        System.err.println("CMD_REINIT_MOTOR");
        m_ToadPlusComm.sendMessage(msg);
        
	}
    /**
     * Prints the delta and velocity of any CMD_MOVE among the first four slots.
     */
    private void logMoves(){
        boolean h = true;
        boolean moves = false;
        for(int i=0; i<4; i++){
        	int j = i*8;
            if(m_MessageData[j+0] == BrivaTroMotor.CMD_MOVE){
                if(h) System.out.printf("CMD_MOVE ");
                h = false;
                moves = true;
                // The low byte is masked and the high byte stays signed, so the value reads as a
                // signed 16-bit number; for example, EC FF gives 236 | (-1 << 8) = -20.
                int dp = (0xff & m_MessageData[j+2]) | (m_MessageData[j+3]<<8);
                int v  = (0xff & m_MessageData[j+4]) | (m_MessageData[j+5]<<8);
                String s = String.format("\u2206%c: %d  v: %d   ", "XYZABC".charAt(i), dp, v);
                System.out.printf(s);
            }
        }
        if(moves) System.out.println();
    }

    int [] pos = new int[4];
    int testCnt = 0;
    /**
     * Returns the same shared array every call, running a 100-call pattern. X climbs from 0 to
     * 19200 in steps of 800, then Y climbs, then X falls back, then Y falls back.
     */
    int [] nextTestPosition()
    {
        int p = testCnt % 25;
        switch((testCnt/25)%4)
        {
        case 0: 
            pos[0] = p*800; 
            break;
        case 1: 
            pos[1] = p*800; 
            break;
        case 2: 
            pos[0] = (24-p)*800; 
            break;
        case 3: 
            pos[1] = (24-p)*800; 
            break;
        }
        testCnt++;
        return pos;
    }
    /**
     * Ring of 32 message/response pairs: even index holds the message and odd index the response.
     */
    byte [][] m_LastMsgs = new byte[64][];
    int m_LastMsgsIdx = 0;
    byte [] copy(byte [] a)
    {
        if(a == null)
            return null;
        int l = a.length;
        byte [] b = new byte [l];
        System.arraycopy(a, 0, b, 0, l);
        return b;
    }
    /**
     * Stores copies, so later edits to m_MessageData do not change the record. The index stays
     * even and wraps to 0 at 64.
     */
    void captureDebugData(byte [] m, byte [] r) throws IOException
    {
        m_LastMsgs[m_LastMsgsIdx++] = copy(m);
        m_LastMsgs[m_LastMsgsIdx++] = copy(r);
        if(m_LastMsgsIdx >= m_LastMsgs.length)
            m_LastMsgsIdx = 0;
    }
    void outputDebugData(byte [] b)
    {
        for(int i=0; i<64; i++)
            System.out.printf("%02X ", b[i]);
    }
    /**
     * Starts at idx-2, the newest pair, then prints from the oldest pair up to the second newest.
     * Each line begins with byte 4 of the first five response slots, then the full message and
     * response.
     */
    void outputDebugData()
    {
        for(int i=0; i<m_LastMsgs.length; i+=2)
        {
            int j = (i + m_LastMsgsIdx + m_LastMsgs.length - 2) % m_LastMsgs.length;
            
            if(m_LastMsgs[j+1] != null)
            {
                byte [] response = m_LastMsgs[j+1];
                for(int k=0; k < 5; k++)
                    System.out.printf("%02X ", response[4+8*k]);
            }
            
            System.out.printf("msg ");
            if(m_LastMsgs[j+0] != null)
                outputDebugData(m_LastMsgs[j+0]);
            System.out.printf("resp ");
            if(m_LastMsgs[j+1] != null)
                outputDebugData(m_LastMsgs[j+1]);
            System.out.println();
        }
    }

	long m_t0;
	private static final byte CMD_REINIT_MOTOR = 3;
	/**
	 * Position most recently polled from the move queue, or null when none was taken.
	 */
	public static int []m_DebugPostion = new int[4];

    boolean m_GotConfig = false;
	
	/**
	 * this runs in a background thread. this is where message transfer happens.
	 */
    void runOnBackground()
    {
        while(true)
        {
            try
            {
                // State changes come first; a failed attempt waits 500 ms before retrying.
                if(m_RequesteConnectionState != m_ConnectionState)
                {
                    tryToSetConnectionState();
                    if(m_RequesteConnectionState != m_ConnectionState)
                        Thread.sleep(500);
                    continue;
                }
                if(m_ToadPlusComm == null)
                {
                    Thread.sleep(100); //try later
                    continue;
                }
                try
                {
                    // The configuration read uses a whole cycle; the next pass starts normal
                    // exchanges.
                    if(!m_GotConfig)
                    {
                    	getBrivaTroConfig();
                    	continue;
                    }

                    int [] position = null;
                    // While any mach motor's queue is full no move is polled, so positions stay in
                    // m_MoveQueue. Motors are still updated below.
                    if(m_MachMotorQueuesFull)
                    {
                        //dont take a move
                    }
                    else
                    {
                        synchronized (m_MoveQueue)
    					{
                            position = m_MoveQueue.poll();
                            m_DebugPostion = position;
    					}
                    }

                    for(int i=0; i < m_NumberOfMotors; i++)
                    {
    					// Integer.MIN_VALUE means no new target, for cycles without a move and for
    					// motors without a master axis.
    					int p = Integer.MIN_VALUE;
    					if(position != null)
    					{
    						int m = m_Motors[i].getMaster();
    						if(m >= 0)
    							p = position[m];
    					}
    					m_Motors[i].handleEverything(p);
                    }

                    // Runs after every motor has written its slot, so a slave gets its master's
                    // final bytes for this cycle. It is skipped while either one is homing,
                    // leaving their slots independent.
                    for(int i=0; i < m_NumberOfMotors; i++)
                    {
    					int s = m_Motors[i].getSlave();

    					if(s >= 0) {
    						if(m_Motors[i].isHoming() || m_Motors[s].isHoming())
    							continue; //homing about to start, don't touch the messages
    	                    System.arraycopy(m_MessageData, i * 8, m_MessageData, s * 8, 8);
    					}
                    }
                    
                    m_MessageData[50] = m_DigitalOutputs;
                    m_MessageData[52] = m_AnalogOutput;
                    
                    // Byte 49 asks the board to watch the probe, adding the level that counts as
                    // asserted from the probe polarity.
                    if(m_ProbeArmed) {
                    	m_MessageData[49] = EZCNC_CMD_USE_PROBE;
                    	if(m_ProbePolarity)
                    		m_MessageData[49] |= EZCNC_PROBE_VALID_LOW;
                    	else
                    		m_MessageData[49] |= EZCNC_PROBE_VALID_HIGH;
                    }
                    else {
                    	m_MessageData[49] = 0;
                    }
                    

                    if(m_TestModeEnabled)
                    	testMode(m_MessageData);

                    debugLogNewLine(m_MachMotorQueuesFull, position != null);

                    m_ToadCommLogger.logMessage(m_Running, m_MessageData);
                    
                    // The override comes after logging, so the log shows the message before byte 0
                    // was replaced.
                    if(m_TestWatchdog)
                    {
                    	m_TestWatchdog = false;
                    	m_MessageData[0] = 's';
                    }
                    
                    byte [] ack;
    				try
    				{
    					ack = m_ToadPlusComm.sendMessage(m_MessageData);
    	                captureDebugData(m_MessageData, ack); //strictly for debugging purposes
    					m_ToadCommLogger.logResponse(ack);
    	                
    	                debugLogEndLine();
    	                handleResponse(ack);
    	                // Short pause between exchanges, limiting how often the board is polled.
    	                Thread.sleep(4);
    				}
    				catch (IOException e)
    				{
    	                captureDebugData(m_MessageData, null); //strictly for debugging purposes
    	                outputDebugData();
    					throw e;
    				}

    				// Prints the gap between exchanges whenever it exceeds 100 ms (100000000 ns).
    				long t1 = System.nanoTime();
    				long dt = m_t0 != 0 ? (t1 - m_t0) : 0;
    				m_t0 = t1;
    				if(dt > 100000000)
    				{
    					System.out.println("dt = " + dt);
    				}
                }
                catch(Exception e)
                {
                    e.printStackTrace();

                    // m_ConnectionState takes the state reported on close. If that differs from
                    // the request, the next pass reconnects.
                    tryToCloseDevice();

                    Thread.sleep(5000);
                }
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null reply changes nothing and wakes no waiter. Otherwise each motor reads its data from
     * the reply. Only mach motors count toward the full and empty flags, so pendant motors cannot
     * stall move intake.
     */
    private void handleResponse(byte [] ack) {
        if(ack == null)
        {
            return;
        }
        boolean fullQueue = false;
        boolean emptyQueues = true;
        for(int i=0; i<m_NumberOfMotors; i++){
            m_Motors[i].updateFromData(ack);
            if(m_Motors[i].isMachMotor()) { //for pendant motors -> ignore m_MachMotorQueuesFull
                if(m_Motors[i].queueFull())
                    fullQueue = true;
                if(m_Motors[i].queueEmpty() == false)
                    emptyQueues = false;
            }
        }

        //update flags: are movement queues full or empty? -> used by runOnBackground() and flush()
        m_MachMotorQueuesEmpty = emptyQueues;
        m_MachMotorQueuesFull = fullQueue;

        // The probe counts as asserted when its raw input equals m_ProbePolarity.
        m_ProbeInput = (ack[49] & EZCNC_INFO_PROBE) != 0;
        m_ProbeAsserted = m_ProbeInput == m_ProbePolarity;
        m_AnalogInput = 0xff & ack[52];
        m_InManualMode  = ack[53] != 0;
        m_ArcTransferInput = (ack[50] & 0x01) != 0;
        m_ProbeTriggered = (ack[49] & EZCNC_INFO_USING_PROBE) != 0;
        // Positions are read after every motor has taken this reply, so the probe position matches
        // the same exchange.
        if(m_ProbeTriggered) {
             int [] pos = new int[m_NumberOfMotors];
        	 for(int i=0; i<m_NumberOfMotors; i++)
        	 {
        		 pos[i] = m_Motors[i].getPosition();
        	 }
        	 m_ProbePosition = pos;
        }
        synchronized (m_MessageReceivedSema4) {
        	m_MessageReceivedSema4.notifyAll();
		}
    }


    /**
     * closes the device and takes over the connection state it reports
     */
    private void tryToCloseDevice()
    {
        m_ConnectionState = m_ToadPlusComm.tryToCloseDevice();
    }

	private void throwNotConnected() throws Exception {
		throw new IllegalArgumentException("Motor controller not connected");
	}

	@Override
	public int getNumberOfMotors() {
	    return
	            5;
	}

	@Override
	public boolean getProbeTriggered() {
		return m_ProbeTriggered;
	}

	/**
	 * Slaves of mach motors are started along with their masters.
	 */
	@Override
	public void startRunning() {
		m_IsRunning = true;
		m_Running[0] = 1;
		for(int i=0; i<m_NumberOfMotors; i++) {
            if(m_Motors[i].isMachMotor())
            {
                m_Motors[i].startRunning();
                int s = m_Motors[i].getSlave();
                if(s >= 0)
                    m_Motors[s].startRunning();
            }
        }
	}

	@Override
	public void stopRunning() {
		m_IsRunning = false;
		for(int i=0; i<m_NumberOfMotors; i++) {
            if(m_Motors[i].isMachMotor())
            {
                m_Motors[i].stopRunning();
                int s = m_Motors[i].getSlave();
                if(s >= 0)
                    m_Motors[s].stopRunning();
            }
        }
		// The running byte is cleared only after every motor has been stopped.
		m_Running[0] = 0;
	}


// /////
// ///// helper methods done
// /////

	public BrivaTroMotorController(int numberOfMotors, ToadPlusCommInterface toadPlusDevice, MachState machState, PluginMethods machApi, ToadCommLogger toadCommLogger)
	{
        m_ToadCommLogger = toadCommLogger;
        
        m_NumberOfMotors = numberOfMotors;
        
        m_Simulator = new BrivaTroSimulator2(machState);
        m_Motors = new BrivaTroMotor[m_NumberOfMotors];
        for(int i=0; i<m_NumberOfMotors; i++) {
        	m_Motors[i] = new BrivaTroMotor(this, m_Simulator, machState, i, m_MessageData, getMaxVelo(), getMaxTravel());
        }
        
        for(int iphysical = 0; iphysical < MachState.AXES; iphysical++)
        {
            final int i = iphysical;
            // The master learns its slave index; the slave gets -1 so it is never treated as a
            // master to mirror.
            machState.getVariable(MachState.AXIS_MOTOR, i).addObserver(o -> 
            { 
                int motor = machState.getParamInt(MachState.AXIS_MOTOR, i);
                int slave = machState.getParamInt(MachState.AXIS_SLAVE, i);
                if(motor >= 0)
            		m_Motors[motor].assignAxis(i, motor, slave);
                if(slave >= 0)
            		m_Motors[slave].assignAxis(i, motor, -1);
            });
            
            machState.getVariable(MachState.AXIS_SLAVE, i).addObserver(o -> 
            { 
                int motor = machState.getParamInt(MachState.AXIS_MOTOR, i);
                int slave = machState.getParamInt(MachState.AXIS_SLAVE, i);
                if(motor >= 0)
            		m_Motors[motor].assignAxis(i, motor, slave);
                if(slave >= 0)
            		m_Motors[slave].assignAxis(i, motor, -1);
            });
            
            // Placed inside the axis loop, so this observer is added once per axis.
            machState.getVariable(15176).addObserver(o -> {
                m_ProbePolarity = machState.getParamBoolean(15176);
            });
        }

        m_RealTimeThread = new Thread(() -> runOnBackground(), "ToadPlusMotorController");
        m_RealTimeThread.setPriority(Thread.MAX_PRIORITY);
        m_RealTimeThread.setUncaughtExceptionHandler(
                (Thread t, Throwable e) -> { System.err.println("class ToadPlusMotorController: uncaught exception"); e.printStackTrace();});
        m_ToadPlusActualDevice = toadPlusDevice;
        m_ToadPlusSimulatedDevice =  m_Simulator;
        m_ToadPlusComm = null;
        m_NanoTime0 = System.nanoTime();
        

        m_RealTimeThread.start();
	}

	/**
	 * Times 9999 x 100000 runs of int and double subtraction, multiplication and assignment. The
	 * fixed seed makes the input repeatable.
	 */
	public static void test()
	{
		int n = 10000;
		int j = 100000;
		int [] ai = new int[n];
		double [] ad = new double[n];
		Random r = new Random(1);
		for(int i=0; i<n; i++)
		{
			ai[i] = r.nextInt();
			ad[i] = r.nextDouble();
		}
        
		long t0 = System.currentTimeMillis();
		for(int i=1; i<n; i++)
		{
			for(int k=0; k<j; k++)
				ai[i] -= ai[i-1];
		}
		long t1 = System.currentTimeMillis();
		System.out.println(String.format("time needed for int subs [ms]: %s", t1 - t0));
		
		t0 = System.currentTimeMillis();
		for(int i=1; i<n; i++)
		{
			for(int k=0; k<j; k++)
				ad[i] -= ad[i-1];
		}
		t1 = System.currentTimeMillis();
		System.out.println(String.format("time needed for dbl subs [ms]: %s", t1 - t0));

		
		t0 = System.currentTimeMillis();
		for(int i=1; i<n; i++)
		{
			for(int k=0; k<j; k++)
				ai[i] *= ai[i-1];
		}
		t1 = System.currentTimeMillis();
		System.out.println(String.format("time needed for int mult [ms]: %s", t1 - t0));

		t0 = System.currentTimeMillis();
		for(int i=1; i<n; i++)
		{
			for(int k=0; k<j; k++)
				ad[i] *= ad[i-1];
		}
		t1 = System.currentTimeMillis();
		System.out.println(String.format("time needed for dbl mult [ms]: %s", t1 - t0));
		
		
		
		t0 = System.currentTimeMillis();
		for(int i=1; i<n; i++)
		{
			for(int k=0; k<j; k++)
				ai[i] = ai[i-1];
		}
		t1 = System.currentTimeMillis();
		System.out.println(String.format("time needed for int asgn [ms]: %s", t1 - t0));
		
		t0 = System.currentTimeMillis();
		for(int i=1; i<n; i++)
		{
			for(int k=0; k<j; k++)
				ad[i] = ad[i-1];
		}
		t1 = System.currentTimeMillis();
		System.out.println(String.format("time needed for dbl asgn [ms]: %s", t1 - t0));

	}
	
	/**
	 * Runs the timing test 1000 times.
	 */
	public static void mainx(String... args)
	{
		for(int i=0; i<1000; i++)
			test();
	}

	@Override
	public boolean getProbeInputAsserted() {
		return m_ProbeAsserted;
	}

	@Override
	public boolean getHomeInputAsserted(int motor)
	{
		return m_Motors[motor].isHomeInputAsserted();
	}

	@Override
	public boolean getProbeInput() {
		return m_ProbeInput;
	}

	@Override
	public boolean getArcTransferInput() {
		return m_ArcTransferInput;
	}

	@Override
	public boolean getHomeInput(int motor) {
		return m_Motors[motor].getHomeInput();
	}

	@Override
	public boolean getIsControllerInManualMode() {
		return m_InManualMode;
	}

	@Override
	public boolean isHoming(int motor) {
		if(m_Motors[motor].isHoming())
			return true;
		int s = m_Motors[motor].getSlave();
		if(s >= 0)
			return m_Motors[s].isHoming();
		return false;
	}

	@Override
	public boolean getDigitalInput(int ch) {
		return false;
	}

	/**
	 * Channel 0 to 7 maps to one bit; channel 3 is bit 8. The board receives the change on the
	 * next cycle.
	 */
	@Override
	public void setDigitalOutput(int ch, boolean value) {
		if(ch < 0 || ch > 7)
			throw new IllegalArgumentException("no such output: " + ch);
		int bit = 1 << ch;
		if(value) {
			m_DigitalOutputs |= bit;
		}
		else {
			m_DigitalOutputs &= ~(bit);
		}
		
	}

	@Override
	public int getAnalogInput(int ch) {
		switch(ch){
		case 0:
			return m_AnalogInput;
		default:
			throw new IllegalArgumentException("no such input: " + ch);
		}
	}

	/**
	 * Only the low 8 bits are kept; 300 becomes 44.
	 */
	@Override
	public void setAnalogOutput(int ch, int value) {
		switch(ch){
		case 0:
			m_AnalogOutput = (byte) value;
			break;
		default:
			throw new IllegalArgumentException("no such output: " + ch);
		}
	}

	@Override
	public boolean getDigitalOutput(int ch) {
		if(ch < 0 || ch > 7)
			throw new IllegalArgumentException("no such output: " + ch);
		int bit = 1 << ch;
		return (m_DigitalOutputs & bit) != 0;
	}

	@Override
	public int getAnalogOutput(int ch) {
		switch(ch){
		case 0:
			// The mask returns the stored byte as 0 to 255.
			return m_AnalogOutput & 0xff;
		default:
			throw new IllegalArgumentException("no such output: " + ch);
		}
	}

	/**
	 * Passed to every motor at construction, with getMaxTravel.
	 */
	@Override
	public int getMaxVelo()
	{
		return 8192; //max velocity before HW aborts
	}
	@Override
	public int getMaxTravel()
	{
		return 0x7fff; //max position delta before HW aborts
	}


	/**
	 * the next message sent to the board carries the watchdog test command
	 */
	public void testWatchdog()
	{
		m_TestWatchdog = true;
	}

	@Override
	public void setMpgTarget(int motor, int target, int speed)
	{
		m_Motors[motor].setMpgTarget(target, speed);
	}

	@Override
	public boolean isInMpgMode(int motor) {
		return m_Motors[motor].isInMpgMode();
	}

	@Override
	public void setMpgTargetSpeed(int motor, int speed) {
		m_Motors[motor].setMpgTargetSpeed(speed);		
	}

	@Override
	public boolean isIdle(int motor) {
		return m_Motors[motor].isIdle();
	}

	@Override
	public void setTestMode(boolean on) {
		m_TestModeEnabled = on;		
	}


	/**
	 * Bits of message byte 49: the first three are sent to the board, the last two are read from
	 * its reply.
	 */
	final static byte EZCNC_CMD_USE_PROBE = 0x04;
	final static byte EZCNC_PROBE_VALID_LOW = 0x01;
	final static byte EZCNC_PROBE_VALID_HIGH = 0x02;
	final static byte EZCNC_INFO_PROBE = 0x01;
	final static byte EZCNC_INFO_USING_PROBE = 0x02;

}
