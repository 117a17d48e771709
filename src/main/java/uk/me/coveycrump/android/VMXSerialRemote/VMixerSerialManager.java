package uk.me.coveycrump.android.VMXSerialRemote;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class VMixerSerialManager {
    // Debugging
    private static final boolean D = false;
    private static final String TAG = "VMixerSerialManager";

    private static final String LOCKDOWN_SERVER_PERMISSIONS = "------------------";
    private static final String DEFAULT_SERVER_PERMISSIONS = "*M1234567890123456";
    private static final int MAX_AUX_CHANNELS = 16;


    private static final String[] ACCEPTED_RESPONSE_SYNTAX_LIST = {
        "^SCS:\\d{3},\".*\"$",
        "^###CFA$",
        "^###PWD:.*$"
    };
    public VMixerInput[] inputChannels = null;
    public String sceneName = "none";
    public String sceneNumberString = "---";
    public String[] auxOutputName;
    private Boolean auxOutputNamesChanged = false;
    private String serverPermissions = DEFAULT_SERVER_PERMISSIONS;

    private VMixerCommandPushThread mVMCommandPushThread = null;
    private int fastQueueSize = 256;
    private int slowQueueSize = 256;
    private ChatServiceInterface mChatService = null;
    private String connectionMode = "";
    private Boolean isVMXProxy = false;
    private Boolean isVMXProxyWithCache = false;
    private Boolean isIPCOM = false;
    private String passcode = "";
    private Boolean echoCommandResponse = false;
    private String responseSynopsis = "";
    private Boolean datasetChanged = false;
    private Boolean suppressDataChangedNotification = false;
    private Pattern[] AcceptedResponseSyntaxList = null;
    private int cmdFailures = 0;
    private String stash = "";
    private String responseValidated = "";
    private boolean responseWasERR = false;
    private boolean responseWasACK = false;
    private Integer responseMixerInput = -1;
    private Integer responseMixerAuxOutput = -1;
    private LinkedBlockingQueue<String> cmdSent = new LinkedBlockingQueue<String>(32);
    private Semaphore cmdSemaphore = new Semaphore(1, true);

    public VMixerSerialManager(ChatServiceInterface chatService, int numVMixerInputs, int numVMixerOutputs, String mode, String passcode) {
        inputChannels = new VMixerInput[numVMixerInputs];
        for (int i = 0; i < inputChannels.length; i++) {
            inputChannels[i] = new VMixerInput((i + 1), numVMixerOutputs);
        }
        auxOutputName = new String[numVMixerOutputs];

        for (int i = 0; i < auxOutputName.length; i++) {
            auxOutputName[i] = "(N/A)";
        }
        auxOutputNamesChanged = true;
        connectionMode = mode;
        isVMXProxy = connectionMode.equals("VMXProxy");
        isIPCOM = connectionMode.equals("IPCOM");
        this.passcode = passcode;
        mChatService = chatService;
        this.AcceptedResponseSyntaxList = new Pattern[VMixerInput.ACCEPTED_RESPONSE_SYNTAX_LIST.length + ACCEPTED_RESPONSE_SYNTAX_LIST.length];
        int i = 0;
        int j = 0;
        for (i = 0; i < VMixerInput.ACCEPTED_RESPONSE_SYNTAX_LIST.length; i++, j++) {
            this.AcceptedResponseSyntaxList[j] = Pattern.compile(VMixerInput.ACCEPTED_RESPONSE_SYNTAX_LIST[i]);
        }
        for (String pattern : ACCEPTED_RESPONSE_SYNTAX_LIST) {
            this.AcceptedResponseSyntaxList[j] = Pattern.compile(pattern);
            j++;
        }
        cmdFailures = 0;
        mVMCommandPushThread = new VMixerCommandPushThread();
        mVMCommandPushThread.start();
    }

    public void close() {
        if (mVMCommandPushThread != null) mVMCommandPushThread.cancel();
        mVMCommandPushThread = null;
    }

    private void sendVMixerCommandBlocking(String command, Boolean notifyChanges) throws InterruptedException {
        if (mChatService.getState() != ChatServiceInterface.STATE_CONNECTED) {
            return;
        }
        if (command.length() == 0) {
            return;
        }
        Boolean echoResponse = false;
        if (command.startsWith("@")) {
            echoResponse = true;
            command = command.substring(1);
        }
        waitToSend();
        if (!cmdSent.isEmpty()) {
            cmdSent.clear();
        }
        String[] commandList = command.split("&");
        String preparedCommand;
        byte[] sendData;
        if (isVMXProxy) {
            preparedCommand = prepareToSend(command, notifyChanges);
            Collections.addAll(cmdSent, commandList);
            echoCommandResponse = echoResponse;
            sendData = preparedCommand.getBytes();
            mChatService.write(sendData);
        } else {
            int i = commandList.length;
            for (String cmd : commandList) {
                i--;
                preparedCommand = prepareToSend(cmd, i == 0 && notifyChanges);
                cmdSent.add(cmd);
                echoCommandResponse = echoResponse;
                sendData = preparedCommand.getBytes();
                mChatService.write(sendData);
                if (i > 0) {
                    waitToSend();
                }
            }
        }
    }

    private boolean shouldSuppressError(String cmd, String rsp) {
        boolean result = false;
        String[] commandParts = cmd.split("[:,]");
        String baseCommand = commandParts[0];
        baseCommand = baseCommand.toUpperCase();
        if (rsp.equals("ERR:5")) {
            // If any "quiet" querry fails, there is not need to give any on
            // screen feedback as these are done regularly.
            result |= baseCommand.startsWith("PTQ");
            result |= baseCommand.startsWith("PGQ");
            result |= baseCommand.startsWith("SCQ");
            result |= baseCommand.startsWith("CNQ");
        }
        if (rsp.equals("ERR:0")) {
            result |= baseCommand.startsWith("###CFA");
            result |= baseCommand.startsWith("CNQ");
        }
        return result;
    }

    public void receiver(byte[] txtData) {
        String rcvd = new String(txtData);

        String responseString = gatherResponse(rcvd);

        if (responseString != null) {
            String commandResponded;
            do {
                commandResponded = cmdSent.poll();
                boolean valid = validateResponse(commandResponded, responseString);
                if (responseWasERR) {
                    // A status the mixer sends unasked answers no command, and is always shown
                    if (commandResponded == null || !shouldSuppressError(commandResponded, responseString) || echoCommandResponse) {
                        responseSynopsis = getErrorString();
                    }
                } else {
                    if (echoCommandResponse) {
                        responseSynopsis = responseString;
                    }
                }
                if (valid) {
                    if (getMixerResponseCMD().equals("###PWD")) {
                        responseSynopsis = "";
                        if (responseWasACK) {
                            serverPermissions = DEFAULT_SERVER_PERMISSIONS;
                            auxOutputNamesChanged = true;
                        } else {
                            String permissions = "";
                            int fi = responseString.indexOf("\"");
                            int ei = responseString.indexOf("\"", fi + 1);

                            if (fi > 0 || ei > 0) {
                                permissions = responseString.substring(fi + 1, ei);
                            }
                            if (permissions.length() != (MAX_AUX_CHANNELS + 2)) {
                                responseSynopsis = "Server Permissions Response Invalid";
                                permissions = LOCKDOWN_SERVER_PERMISSIONS;
                            }
                            serverPermissions = permissions;
                            auxOutputNamesChanged = true;
                        }
                    } else if (getMixerResponseCMD().equals("###CFA")) {
                        isVMXProxyWithCache = true;
                    } else {
                        if (getMixerResponseCMD().equals("SCS")) {
                            int fi, ei;
                            sceneNumberString = responseString.substring(4, 7);
                            fi = responseString.indexOf("\"");
                            ei = responseString.indexOf("\"", fi + 1);
                            if (fi > 0 || ei > 0) {
                                sceneName = responseString.substring(fi + 1, ei);
                                datasetChanged = true;
                            }
                        } else if (getMixerInput() >= 0 && getMixerInput() < inputChannels.length) {
                            if (responseWasACK) {
                                if (inputChannels[getMixerInput()].parseCommand(commandResponded)) {
                                    datasetChanged = true;
                                }
                            } else {
                                if (inputChannels[getMixerInput()].parseCommand(responseString)) {
                                    datasetChanged = true;
                                }
                            }
                        } else if (getMixerAuxOutput() >= 0 && getMixerAuxOutput() < auxOutputName.length
                                && getMixerResponseCMD().equals("CNS")) {
                            int fi = responseString.indexOf("\"");
                            int ei = responseString.indexOf("\"", fi + 1);
                            String oldName = auxOutputName[getMixerAuxOutput()];
                            String newName = responseString.substring(fi + 1, ei).trim();
                            if (!newName.equals(oldName)) {
                                auxOutputName[getMixerAuxOutput()] = newName;
                                auxOutputNamesChanged = true;
                            }
                            datasetChanged = true;
                        } else {
                            responseSynopsis = responseString;
                        }
                    }
                }

                responseString = gatherResponse("");
            } while (responseString != null);
            // An unasked status frees no command, so the single permit is not released twice
            if (cmdSent.isEmpty() && cmdSemaphore.availablePermits() == 0) {
                cmdSemaphore.release();
                echoCommandResponse = false;
            }
        }
    }

    public boolean hasDatasetChanged() {
        boolean result = false;
        if (!suppressDataChangedNotification) {
            result = datasetChanged;
            datasetChanged = false;
        }
        return result;
    }

    public boolean hasAuxOutputNamesChanged() {
        boolean result = auxOutputNamesChanged;
        auxOutputNamesChanged = false;
        return result;
    }

    public String[] getOutputNamesList() {
        String[] result = new String[auxOutputName.length + 1];
        for (Integer j = 0; j < result.length; j++) {
            if (j == 0) {
                result[j] = "MAIN";
            } else {
                result[j] = ("AUX" + j.toString() + ": " + auxOutputName[j - 1]);
            }
        }
        return result;
    }

    public String getResponseSynopsis() {
        String result = responseSynopsis;
        responseSynopsis = "";
        return result;
    }

    public boolean isServerAllowingSettingsAdj() {
        if (serverPermissions.isEmpty() || (serverPermissions.length() != (MAX_AUX_CHANNELS + 2)))
            return false;
        return serverPermissions.contains("*");
    }

    public boolean isServerAllowingOutput(int displayChannel) {
        if (serverPermissions.isEmpty() || (serverPermissions.length() != (MAX_AUX_CHANNELS + 2)))
            return false;
        if ((displayChannel + 1) < 0 || (displayChannel + 1) > MAX_AUX_CHANNELS) return false;
        return (serverPermissions.charAt(displayChannel + 2) != '-');
    }

    /*************************************************************************/
    /*************** Internal Message Handling interfaces ********************/
    /*************************************************************************/
    private void waitToSend() throws InterruptedException {
        if (!cmdSemaphore.tryAcquire(1, 5000, TimeUnit.MILLISECONDS)) {
            while (true) {
                String command = cmdSent.peek();
                if (command == null) {
                    return;
                }
                cmdFailures++;
                String preparedCommand = prepareToSend(command, true);
                byte[] sendData = preparedCommand.getBytes();
                mChatService.write(sendData);
                if (!cmdSemaphore.tryAcquire(1, 5000, TimeUnit.MILLISECONDS)) break;
            }
            cmdFailures++;
            cmdSent.clear();
            throw new InterruptedException();
        }
    }

    private String prepareToSend(String command, Boolean notifyChanges) {
        stash = "";
        suppressDataChangedNotification = !notifyChanges;
        responseValidated = "";
        responseWasACK = false;
        responseWasERR = false;
        responseMixerInput = -1;
        responseMixerAuxOutput = -1;
        return "\u0002" + command + ";";
    }

    private String gatherResponse(String responseChunk) {
        // 1 while inside a quoted string, where ';' does not terminate a response
        int terminusState = 0;
        int stxPos = -1, semicolonPos = -1, ackPos = -1;
        char ch = '\0';

        stash += responseChunk;
        char[] cmd = stash.toCharArray();

        for (int i = 0; i < cmd.length; i++) {
            ch = cmd[i];
            if (ch == '\u0002') {
                stxPos = i;
            } else if (ch == '\u0006') {
                ackPos = i;
                stxPos = -1;
                break;
            } else if (ch == '"') {
                terminusState ^= 1;
            } else if (terminusState == 0 && ch == ';' && stxPos >= 0) {
                semicolonPos = i;
                break;
            }
        }
        if (ackPos < 0 && stxPos < 0) {
            stash = "";
            return null;
        }

        if ((stxPos < 0) || (stxPos >= semicolonPos)) {
            if (ackPos < 0) {
                if (stxPos >= 0) {
                    stash = stash.substring(stxPos);
                }
                return null;
            } else {
                responseWasACK = true;
                stash = stash.substring(ackPos + 1);
                return "<ack>";
            }
        }

        String out = stash.substring(stxPos + 1, semicolonPos);
        stash = stash.substring(semicolonPos + 1);

        responseWasACK = false;

        return out;
    }

    private boolean validateResponse(String command, String response) {
        boolean result = false;
        // An ACK is validated against the command that was sent
        String candidate = command;
        if (responseWasACK) {
            responseWasERR = false;
        } else {
            responseWasERR = response.startsWith("ERR:") || response.startsWith("ERS:") || response.startsWith("EPS:");
            candidate = response;
        }
        if (!responseWasERR) {
            for (int i = 0; i < AcceptedResponseSyntaxList.length; i++) {
                if (AcceptedResponseSyntaxList[i].matcher(candidate).matches()) {
                    result = true;
                    responseValidated = candidate;
                    if (i < VMixerInput.ACCEPTED_RESPONSE_SYNTAX_LIST.length) {
                        String[] cmd = responseValidated.split("[:,]");
                        if (cmd.length > 1) {
                            if (cmd[1].startsWith("I")) responseMixerInput = Integer.parseInt(cmd[1].substring(1)) - 1;
                            if (cmd[1].startsWith("AX")) responseMixerAuxOutput = Integer.parseInt(cmd[1].substring(2)) - 1;
                        }
                    }
                    break;
                }
            }
        } else {
            responseValidated = candidate;
        }

        return result;
    }

    private String getMixerResponseCMD() {
        if (responseValidated.isEmpty()) return "";
        String cmd = responseValidated.substring(0, 3);
        if (cmd.equals("###")) cmd = responseValidated.substring(0, 6);
        return cmd;
    }

    private int getMixerInput() {
        return responseMixerInput;
    }

    private int getMixerAuxOutput() {
        return responseMixerAuxOutput;
    }

    private String getErrorString() {
        if (!responseWasERR) return "No Error";
        String result = "Unknown Error";
        if (responseValidated.equals("ERR:0")) result = "Syntax Error";
        if (responseValidated.equals("ERR:2")) result = "Console Locked";
        if (responseValidated.equals("ERR:5")) result = "Parameter Out of Range";
        if (responseValidated.equals("ERR:6")) result = "Unknown Error (Passcode incorrect?)";
        if (responseValidated.equals("ERS:0")) result = "Mixer Internal Fan has Stopped";
        if (responseValidated.equals("ERS:1")) result = "Mixer Battery is Low";
        if (responseValidated.equals("ERS:10")) result = "RS232 Frame Rate Error";
        if (responseValidated.equals("ERS:11")) result = "RS232 Parity Error";
        if (responseValidated.equals("ERS:12")) result = "RS232 Receive Buffer Full";
        if (responseValidated.equals("ERS:99")) result = "Abnormal Stop";
        if (responseValidated.startsWith("EPS:")) result = "Digital Snake REAC Failure";
        return result;
    }

    public void queueVMixerCommand(String command, boolean fastTrack) {
        mVMCommandPushThread.queueVMixerCommand(command, fastTrack);
    }

    public void requestInputUpdate(int vmixerInput, int auxSelection) {
        mVMCommandPushThread.requestInputUpdate(vmixerInput, auxSelection);
    }

    public void refreshAllInputs(int auxSelection, Boolean startLoop) {
        mVMCommandPushThread.refreshAllInputs(auxSelection, startLoop);
    }

    /*************************************************************************/
    /****************** VMixerCommandPushThread interfaces *******************/
    /*************************************************************************/
    private class VMixerCommandPushThread extends Thread {
        LinkedBlockingQueue<String> VMixerCommandSlowQueue = new LinkedBlockingQueue<String>(slowQueueSize);
        LinkedBlockingQueue<String> VMixerCommandFastQueue = new LinkedBlockingQueue<String>(fastQueueSize);
        private boolean autoUpdate = false;
        private int auxFaderSelection = -1;

        public VMixerCommandPushThread() {
            autoUpdate = false;
            auxFaderSelection = -1;
        }

        private void addRefreshCommands(LinkedBlockingQueue<String> queue, boolean proxyWithCache) {
            String macro = "";
            char query = 'Q';
            if (proxyWithCache) {
                query = 'q';
            }
            for (int i = 0; i < inputChannels.length; i++) {
                String chn = "I" + (i + 1);
                String aux = "AX" + (auxFaderSelection + 1);
                macro = "CN" + query + ":" + chn + "&";
                macro += "PI" + query + ":" + chn + "&";
                macro += "MU" + query + ":" + chn + "&";
                if (auxFaderSelection < 0)
                    macro += "FD" + query + ":" + chn;
                else
                    macro += "AX" + query + ":" + chn + "," + aux;
                queue.add(macro);
            }
            macro = "";
            for (int i = 0; i < auxOutputName.length; i++) {
                String aux = "AX" + (i + 1);
                macro += "CN" + query + ":" + aux + "&";
            }
            macro += "SC" + query;
            queue.add(macro);
        }

        public void queueVMixerCommand(String command, boolean fastTrack) {
            if (command.isEmpty()) return;
            if (fastTrack) {
                VMixerCommandFastQueue.add("@" + command);
            } else {
                VMixerCommandFastQueue.add(command);
            }
        }

        private void refreshAllInputs(int auxIndex, Boolean autoUpdate) {
            VMixerCommandSlowQueue.clear();
            if (VMixerCommandFastQueue.size() > 5) {
                VMixerCommandFastQueue.clear();
            }
            auxFaderSelection = auxIndex;
            if (autoUpdate != null) {
                this.autoUpdate = autoUpdate;
            }

            addRefreshCommands(VMixerCommandSlowQueue, false);
            VMixerCommandFastQueue.add("");
        }

        public void requestInputUpdate(int vmixerInput, int auxSelection) {
            String command = "";

            if (VMixerCommandFastQueue.size() > 5) {
                VMixerCommandFastQueue.clear();
            }

            String chn = "I" + (vmixerInput + 1);
            String aux = "AX" + (auxSelection + 1);

            command = "CNQ:" + chn + "&";
            command += "PIQ:" + chn + "&";
            command += "MUQ:" + chn + "&";
            command += "FDQ:" + chn + "&";
            if (auxSelection >= 0)
                command += "AXQ:" + chn + "," + aux + "&";
            command += "PTQ:" + chn + "&";
            command += "PGQ:" + chn + "&";
            command += "EQQ:" + chn + "&";
            command += "PSQ:" + chn;

            VMixerCommandFastQueue.add(command);
        }

        public void run() {
            boolean usePasscode = !passcode.isEmpty();

            setName("VMixerCommandPushThread");

            try {
                if (isIPCOM && usePasscode) {
                    if (mChatService.getState() == ChatServiceInterface.STATE_CONNECTED) {
                        passcode += "\r\n";
                        mChatService.write(passcode.getBytes());
                    }
                }

                serverPermissions = DEFAULT_SERVER_PERMISSIONS;
                if (isVMXProxy) {
                    isVMXProxyWithCache = false;
                    sendVMixerCommandBlocking("###CFA", true);
                    if (usePasscode) {
                        sendVMixerCommandBlocking("###PWD:" + passcode, true);
                    }
                }
                while (!Thread.interrupted()
                        && mChatService.getState() == ChatServiceInterface.STATE_CONNECTED) {
                    String command = "";
                    int timeout = 0;

                    if (VMixerCommandSlowQueue.isEmpty()) {
                        timeout = 30 * 1000;
                    }

                    while (true) {
                        command = VMixerCommandFastQueue.poll(timeout, TimeUnit.MILLISECONDS);
                        if (command != null) {
                            if (command.isEmpty()) {
                                // Refresh marker: stop waiting on the fast queue
                                timeout = 0;
                            } else {
                                sendVMixerCommandBlocking(command, true);
                            }
                            continue;
                        }
                        command = VMixerCommandSlowQueue.poll();
                        if (command != null) {
                            sendVMixerCommandBlocking(command, true);
                            break;
                        }
                        if (autoUpdate && VMixerCommandSlowQueue.isEmpty()) {
                            addRefreshCommands(VMixerCommandSlowQueue, isVMXProxyWithCache);
                        }
                        break;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (mChatService != null) {
                mChatService.stop();
            }
        }

        public void cancel() {
            try {
                interrupt();
                while (this.isAlive()) {
                    Thread.sleep(100);
                    interrupt();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

}
