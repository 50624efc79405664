/*
 * Tracks an agent's startup and connection progress as a state machine and keeps a small status
 * file up to date with the latest error condition. Callers report events through the public
 * methods. Each one traces the event and forwards it to the current State object, which may switch
 * to another state with setState and may record an ErrorState with setErrorState. The execution
 * state only lives in memory, but every error change rewrites the file. That file gets a
 * "lastknownerror" line and a "description" line looked up from a message properties file. A
 * typical successful run goes Unknown, Connecting, Connected, Authenticated, Synchronizing,
 * Synchronized, Starting_Framework, Running.
 */
package com.hp.nis.tornado.agent;

import com.hp.nis.tornado.boot.EasyProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class BootState
{
    /**
     * Each value is the fixed label of one State class, passed to BaseState and returned by
     * getState(). Stopped and Running_but_disconnected are the only labels reached through events
     * other than the normal startup path.
     */
    public enum ExecutionState
    {
        Unknown,
        Stopped,
        Connecting,
        Connected,
        Authenticated,
        Synchronizing,
        Synchronized,
        Starting_Framework,
        Running,
        Running_but_disconnected;
    }
    /**
     * The constant names serve as keys in the message properties file and, with underscores turned
     * into spaces, as the "lastknownerror" text. Renaming a constant changes both. Running and
     * Stopped also appear here, so this enum records the latest status, not only failures.
     */
    public enum ErrorState
    {
        Unknown,
        Unable_to_connect,
        Waiting_for_server_to_connect,
        Server_password_mismatch,
        Agent_password_mismatch,
        Unlicensed,
        User_activation_required,
        Downloading_files,
        SYNCH_FAILED,
        Startup_failed,
        Running,
        Running_but_disconnected,
        Both_sides_connecting_error,
        Stopped;
    }
    
    /**
     * This is a relative path, so it resolves against the process working directory, not against
     * m_errorFile.
     */
    private static final String ERROR_MSGS_FILE = "resources" + File.separatorChar + "errorMessages.properties";
    /**
     * Starts as Unknown, so the file written by the constructor reports Unknown until the first
     * setErrorState call.
     */
    private ErrorState m_lastError = ErrorState.Unknown;
    /**
     * Runs before the constructor body and before any later field initializer. m_unknown must keep
     * having no initializer, because one would run after this line and drop the cached instance,
     * so a later getUnknownState() would build a second object.
     */
    private State m_currState = getUnknownState();
    
    /**
     * Declares one method per event. BaseState implements all of them, so each concrete state only
     * overrides the events it reacts to.
     */
    interface State
    {
        void boot();
        void networkError();
        void connectionEstablished();
        void connectionLost();
        void noLicenseAvailable();
        void invalidServerCredentials();
        void invalidAgentCredentials();
        void bothSidesConnecting();
        void userActivationRequired();
        void authenticated();
        void downloadStarted();
        void downloadDone();
        void startFramework();
        void frameworkStarted();
        void exception();
        void xportConnected();
        void frameworkStopped();
        public ExecutionState getState();
    }
    
    /**
     * The ten cached fields below all follow the same pattern. Each state object is created on
     * first request and reused afterwards, so state identity stays stable. Because they are inner
     * classes, they call setState and setErrorState on the owning BootState.
     */
    State m_unknown;
    protected State getUnknownState()
    {
        if(m_unknown == null)
        {
            m_unknown = new UnknownState();
        }
        return m_unknown;
    }
    State m_connecting;
    protected State getConnectingState()
    {
        if(m_connecting == null)
        {
            m_connecting = new ConnectingState();
        }
        return m_connecting;
    }
    State m_connected;
    protected State getConnectedState()
    {
        if(m_connected == null)
        {
            m_connected = new ConnectedState();
        }
        return m_connected;
    }
    State m_authenticated;
    protected State getAuthenticatedState()
    {
        if(m_authenticated == null)
        {
            m_authenticated = new AuthenticatedState();
        }
        return m_authenticated;
    }
    State m_synchronizing;
    protected State getSynchronizingState()
    {
        if(m_synchronizing == null)
        {
            m_synchronizing = new SynchronizingState();
        }
        return m_synchronizing;
    }
    State m_synchronized;
    protected State getSynchronizedState()
    {
        if(m_synchronized == null)
        {
            m_synchronized = new SynchronizedState();
        }
        return m_synchronized;
    }
    State m_startingFramework;
    protected State getStartingFrameworkState()
    {
        if(m_startingFramework == null)
        {
            m_startingFramework = new StartingFrameworkState();
        }
        return m_startingFramework;
    }
    State m_running;
    protected State getRunningState()
    {
        if(m_running == null)
        {
            m_running = new RunningState();
        }
        return m_running;
    }
    State m_stopped;
    protected State getStoppedState()
    {
        if(m_stopped == null)
        {
            m_stopped = new StoppedState();
        }
        return m_stopped;
    }
    State m_runningDisconnected;
    protected State getRunningDisconnectedState()
    {
        if(m_runningDisconnected == null)
        {
            m_runningDisconnected = new RunningDisconnectedState();
        }
        return m_runningDisconnected;
    }
    
    String m_errorFile;
    /**
     * Assigns the path before writeFile() because writeFile opens m_errorFile. The status file
     * therefore exists, holding the Unknown error, as soon as construction returns.
     */
    public BootState(String errorFile)
    {
        m_errorFile = errorFile;
        writeFile();
    }
    /**
     * Each public event method has the same two steps. It traces the current state's label with
     * the event name, then lets the current state decide what to do. If that state does not
     * override the event, BaseState either ignores it with a trace or applies its shared default.
     */
    public void boot()
    {
        trace(m_currState + " boot");
        m_currState.boot();
    }
    public void connectionLost()
    {
        trace(m_currState + " connectionLost");
        m_currState.connectionLost();
    }
    public void xportConnected()
    {
        trace(m_currState + " xportConnected");
        m_currState.xportConnected();
    }
    public void networkError()
    {
        trace(m_currState + " networkError");
        m_currState.networkError();
    }

    public void connectionEstablished()
    {
        trace(m_currState + " connectionEstablished");
        m_currState.connectionEstablished();
    }

    public void noLicenseAvailable()
    {
        trace(m_currState + " noLicenseAvailable");
        m_currState.noLicenseAvailable();
    }

    public void invalidServerCredentials()
    {
        trace(m_currState + " invalidServerCredentials");
        m_currState.invalidServerCredentials();
    }

    public void invalidAgentCredentials()
    {
        trace(m_currState + " invalidAgentCredentials");
        m_currState.invalidAgentCredentials();
    }
    public void userActivationRequired()
    {
        trace(m_currState + "userActivationRequired");
        m_currState.userActivationRequired();
    }
    public void authenticated()
    {
        trace(m_currState + " authenticated");
        m_currState.authenticated();
    }

    public void downloadStarted()
    {
        trace(m_currState + " downloadStarted");
        m_currState.downloadStarted();
    }

    public void downloadDone()
    {
        trace(m_currState + " downloadDone");
        m_currState.downloadDone();
    }

    public void startFramework()
    {
        trace(m_currState + " startFramework");
        m_currState.startFramework();
    }

    public void frameworkStarted()
    {
        trace(m_currState + " frameworkStarted");
        m_currState.frameworkStarted();
    }
    public void frameworkStopped()
    {
        trace(m_currState + " frameworkStopped");
        m_currState.frameworkStopped();
    }
    public void bothSidesConnecting()
    {
        trace(m_currState + " bothSidesConnecting");
        m_currState.bothSidesConnecting();
    }
    public void exception()
    {
        trace(m_currState + " exception");
        m_currState.exception();
    }
    /**
     * Returns the enum name with underscores kept, unlike the file, which gets spaces. An example
     * is "Waiting_for_server_to_connect".
     */
    public String getErrorState()
    {
        return m_lastError.toString();
    }
    /**
     * Reports the execution state, which is separate from the error state. For example, a failed
     * login leaves the execution state at Connecting while the error is Agent_password_mismatch.
     */
    public ExecutionState getState()
    {
        return m_currState.getState();
    }
    
    /**
     * Only swaps the in-memory state and never touches the file. The states call this before
     * setErrorState, so the trace shows the state change first.
     */
    protected void setState(State newState)
    {
        trace("State Change " + m_currState + " -> " + newState);
        m_currState = newState;
    }
    /**
     * Persists immediately. Because the whole file is rewritten on every call, only the latest
     * error survives.
     */
    protected void setErrorState(ErrorState newError)
    {
        trace("Error State Change " + m_lastError + " -> " + newError);
        m_lastError = newError;
        writeFile();
    }
    /**
     * Makes up to three attempts, pausing 50 ms after each failed one. If all three fail, the
     * method returns quietly and the file keeps its old contents. The IOException can only come
     * from opening the file through FileWriter, because PrintWriter does not throw IOException
     * from println or close.
     */
    protected void writeFile()
    {
        boolean done = false;
        int count = 0;
        while(!done && (count < 3))
        {
            count += 1;
            try
            {
                 // For example, Waiting_for_server_to_connect produces the line
                 // "lastknownerror=Waiting for server to connect".
                 String lastError = m_lastError.toString().replace('_', ' ');
                 // The false argument truncates the file rather than appending, so it always holds
                 // exactly the current two lines.
                 PrintWriter outf = new PrintWriter(new BufferedWriter(new FileWriter(m_errorFile, false)));
                 outf.println("lastknownerror=" + lastError);
                 outf.println("description=" + getDescription(m_lastError));
                 outf.close();
                 done = true;
            }
            catch(IOException e)
            {
                 e.printStackTrace();
                 try
                 {
                     // The pause gives a briefly locked or busy file a chance to become writable
                     // before the next attempt. An interrupt just ends the pause early.
                     Thread.sleep(50);
                 }
                 catch(InterruptedException ie)
                 {
                    // ignore
                 }
            }
        }
    }
    /**
     * Reloads the properties file on every call, so edits to it take effect at the next error
     * change. The enum name is passed as both the key and the fallback argument. When loading
     * raises FileNotFoundException, the plain enum name is used as the description.
     */
    protected String getDescription(ErrorState error)
    {
        String desc = "";
        try
        {
            EasyProperties msgs = new EasyProperties(ERROR_MSGS_FILE);
            desc = msgs.getStringValue(error.toString(), error.toString());
        } 
        catch(FileNotFoundException e)
        {
            desc = error.toString();
        } 
        return desc;
    }
    /**
     * This is the initial state. Only boot() is handled, and it moves to Connecting with the error
     * set to waiting for the server.
     */
    class UnknownState
        extends BaseState
        implements State
    {
        public UnknownState()
        {
            super(ExecutionState.Unknown);
        }
        public void boot()
        {            
            setState(getConnectingState());
            setErrorState(ErrorState.Waiting_for_server_to_connect);
        }
    }
    /**
     * Connection failures here keep the machine in Connecting and only record Unable_to_connect,
     * so a later connectionEstablished can still proceed.
     */
    class ConnectingState
        extends BaseState
        implements State
    {
        public ConnectingState()
        {
            super(ExecutionState.Connecting);
        }
        /**
         * Re-entering the same state changes nothing except producing a "State Change" trace.
         * Unlike the boot handlers in the Unknown, Stopped and RunningDisconnected states, it does
         * not reset the error.
         */
        public void boot()
        {
            setState(getConnectingState());
        }
        public void connectionEstablished()
        {
            setState(getConnectedState());
        }
        public void exception()
        {
            setErrorState(ErrorState.Unable_to_connect);
        }
        public void networkError()
        {
            setErrorState(ErrorState.Unable_to_connect);
        }

    }
    /**
     * Every failure event here returns to Connecting, and each one records a different error. For
     * example, invalidServerCredentials gives Connecting plus Server_password_mismatch.
     */
    class ConnectedState
        extends BaseState
        implements State
    {
        public ConnectedState()
        {
            super(ExecutionState.Connected);
        }
        public void authenticated()
        {            
            setState(getAuthenticatedState());
        }
        public void exception()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.Unable_to_connect);
        }
        public void invalidAgentCredentials()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.Agent_password_mismatch);
        }
        public void invalidServerCredentials()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.Server_password_mismatch);
        }
        public void networkError()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.Unable_to_connect);
        }
        public void noLicenseAvailable()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.Unlicensed);
        }
        public void userActivationRequired()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.User_activation_required);
        }

    }
    /**
     * Offers three ways forward. xportConnected goes straight to Running, downloadStarted begins a
     * sync, and startFramework starts the framework without a download.
     */
    class AuthenticatedState
        extends BaseState
        implements State
    {
        public AuthenticatedState()
        {
            super(ExecutionState.Authenticated);
        }
        /**
         * This is the only route to Running that skips both synchronization and framework startup.
         */
        public void xportConnected()
        {            
            setState(getRunningState());
            setErrorState(ErrorState.Running);
        }
        public void downloadStarted()
        {
            setState(getSynchronizingState());
            setErrorState(ErrorState.Downloading_files);
        }
        public void exception()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.SYNCH_FAILED);
        }
        public void networkError()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.SYNCH_FAILED);
        }
        public void noLicenseAvailable()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.Unlicensed);
        }
        public void startFramework()
        {
            setState(getStartingFrameworkState());
        }
        public void userActivationRequired()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.User_activation_required);
        }

    }
    /**
     * Only the end of a download or a failure is accepted here. Failures go back to Connecting
     * with SYNCH_FAILED.
     */
    class SynchronizingState
        extends BaseState
        implements State
    {
        public SynchronizingState()
        {
            super(ExecutionState.Synchronizing);
        }
        public void downloadDone()
        {            
            setState(getSynchronizedState());
        }
        public void exception()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.SYNCH_FAILED);
        }
        public void networkError()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.SYNCH_FAILED);
        }

    }
    /**
     * A second downloadDone returns to Authenticated, where a further downloadStarted can begin
     * another round. Failures here are recorded as Startup_failed rather than SYNCH_FAILED.
     */
    class SynchronizedState
        extends BaseState
        implements State
    {
        public SynchronizedState()
        {
            super(ExecutionState.Synchronized);
        }
        public void downloadDone()
        {            
            setState(getAuthenticatedState());
        }
        public void exception()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.Startup_failed);
        }
        public void networkError()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.Startup_failed);
        }
        public void startFramework()
        {
            setState(getStartingFrameworkState());
        }

    }
    /**
     * Waits for frameworkStarted. Failures before that return to Connecting with Startup_failed.
     */
    class StartingFrameworkState
        extends BaseState
        implements State
    {
        public StartingFrameworkState()
        {
            super(ExecutionState.Starting_Framework);
        }
        public void exception()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.Startup_failed);
        }
        public void frameworkStarted()
        {            
            setState(getRunningState());
            setErrorState(ErrorState.Running);
        }
        public void networkError()
        {
            setState(getConnectingState());
            setErrorState(ErrorState.Startup_failed);
        }
    }
    /**
     * Reached through BaseState.frameworkStopped, which every state inherits without override.
     * From here only boot() restarts the cycle.
     */
    class StoppedState
        extends BaseState
        implements State
    {
        public StoppedState()
        {
            super(ExecutionState.Stopped);
        }
        public void boot()
        {            
            setState(getConnectingState());
            setErrorState(ErrorState.Waiting_for_server_to_connect);
        }

    }
    /**
     * Apart from the shared BaseState defaults, only a lost connection is handled. It keeps the
     * agent running but marks it as disconnected.
     */
    class RunningState
        extends BaseState
        implements State
    {
        public RunningState()
        {
            super(ExecutionState.Running);
        }
        public void connectionLost()
        {            
            setState(getRunningDisconnectedState());
            setErrorState(ErrorState.Running_but_disconnected);
        }
    }
    /**
     * Can resume Running through xportConnected, or go back through Connected and login through
     * connectionEstablished. In the second case the Running_but_disconnected error stays until a
     * later event changes it.
     */
    class RunningDisconnectedState
        extends BaseState
        implements State
    {
        public RunningDisconnectedState()
        {
            super(ExecutionState.Running_but_disconnected);
        }
        public void boot()
        {            
            setState(getConnectingState());
            setErrorState(ErrorState.Waiting_for_server_to_connect);
        }
        public void connectionEstablished()
        {
            setState(getConnectedState());
        }
        public void xportConnected()
        {            
            setState(getRunningState());
            setErrorState(ErrorState.Running);
        }
        /**
         * These four handlers call the BaseState default, which only traces, and then record the
         * error. The agent therefore stays in this state instead of returning to Connecting.
         */
        public void userActivationRequired()
        {
            super.userActivationRequired();
            setErrorState(ErrorState.User_activation_required);
        }
        public void invalidAgentCredentials()
        {
            super.invalidAgentCredentials();
            setErrorState(ErrorState.Agent_password_mismatch);
        }
        public void invalidServerCredentials()
        {
            super.invalidServerCredentials();
            setErrorState(ErrorState.Server_password_mismatch);
        }
        public void noLicenseAvailable()
        {
            super.noLicenseAvailable();
            setErrorState(ErrorState.Unlicensed);
        }
    }
    /**
     * Provides the label, the toString() used in every trace, and the fallback for each event.
     * Most fallbacks only trace that the event was ignored. frameworkStopped and
     * bothSidesConnecting instead act in every state, because no subclass overrides them.
     */
    abstract class BaseState
        implements State
    {
        ExecutionState myState;
        public BaseState(ExecutionState myState)
        {
            this.myState = myState;
        }
        public String toString()
        {
            return myState.toString();
        }
        public ExecutionState getState()
        {
            return myState;
        }
        

        
         public void userActivationRequired()
        {
            trace("Invalid event(userActivationRequired) for this state " + toString());
        }

        
         public void authenticated()
        {
            trace("Invalid event(authenticated) for this state " + toString());
        }

        
         public void boot()
        {
            trace("Invalid event(boot) for this state " + toString());
        }
        
         /**
          * Applies from any state, Unknown included, and moves the machine to Stopped with the
          * Stopped error.
          */
         public void frameworkStopped()
        {
            setState(getStoppedState());
            setErrorState(ErrorState.Stopped);
        }

         public void connectionEstablished()
        {
            trace("Invalid event(connectionEstablished) for this state " + toString());
        }

        
         public void connectionLost()
        {
            trace("Invalid event(connectionLost) for this state " + toString());
        }

        
         public void downloadDone()
        {
            trace("Invalid event(downloadDone) for this state " + toString());
        }

        
         public void downloadStarted()
        {
            trace("Invalid event(downloadStarted) for this state " + toString());
        }

        
         public void exception()
        {
            trace("Invalid event(Exception) for this state " + toString());
        }

        
         public void frameworkStarted()
        {
            trace("Invalid event(frameworkStarted) for this state " + toString());
        }

        
         public void invalidAgentCredentials()
        {
            trace("Invalid event(invalidAgentCredentials) for this state " + toString());
        }

        
         public void invalidServerCredentials()
        {
            trace("Invalid event(invalidServerCredentials) for this state " + toString());
        }

        
         public void networkError()
        {
            trace("Invalid event(newworkError) for this state " + toString());
        }

        
         public void noLicenseAvailable()
        {
            trace("Invalid event(noLicenseAvailable) for this state " + toString());
        }

        
         public void startFramework()
        {
            trace("Invalid event(startFramework) for this state " + toString());
        }

        
         public void xportConnected()
        {
            trace("Invalid event(xportConnected) for this state " + toString());
        }


        



        /**
         * Records the error but leaves the execution state unchanged, whatever the current state
         * is.
         */
        public void bothSidesConnecting()
        {
            setErrorState(ErrorState.Both_sides_connecting_error);
            
        }

    }
    /**
     * All messages, including state and error changes and ignored events, go through
     * Tornado.println with a "[BootState] " prefix.
     */
    private void trace(String s)
    {
        Tornado.println("[BootState] " + s);
    }
}
