/*
 * Describes a nested object tree, state → desired → one member per meter command, each holding a
 * notify value and a reply value. Constructors create child objects eagerly, so a new
 * MeterJSONFormat has every object-typed member non-null down to each Reply. String, array and int
 * members start as null or 0 until assigned. All classes are non-static inner classes, so each
 * instance keeps a reference to the instance that created it.
 */
package com.callefen.android.wifismartmeter.awsiot;

public class MeterJSONFormat {
    State state;
    MeterJSONFormat() {
        state = new State();
    }

    class State {
        Desired desired;
        State() {
            desired = new Desired();
        }

        class Desired {
            Authentication authentication;
            HistoryData historyData;
            RealView realView;
            Reset reset;
            Latest60min latest60min;
            RelayOn relayOn;
            Restore restore;
            TimerSet timer;
            Restart restart;
            MailAddress mailAddress;
            WarningWatt warningWatt;

            /**
             * Every one of the eleven command members is created here, so code can set a field
             * such as desired.reset.reply without a null check first.
             */
            Desired() {
                authentication = new Authentication();
                historyData = new HistoryData();
                realView = new RealView();
                reset = new Reset();
                latest60min = new Latest60min();
                relayOn = new RelayOn();
                restore = new Restore();
                timer = new TimerSet();
                restart = new Restart();
                mailAddress = new MailAddress();
                warningWatt = new WarningWatt();
            }

            class Authentication {
                String notify;
                Reply reply;

                Authentication() {
                    reply = new Reply();
                }

                /**
                 * Being an inner class, Reply can only be created through an existing
                 * Authentication, which is why the Authentication constructor builds it.
                 */
                class Reply {
                    String deviceName;
                    String deviceAddress;
                }
            }

            class HistoryData {
                String notify;
                Reply reply;

                HistoryData() {
                    reply = new Reply();
                }

                class Reply {
                    int[] data;
                }
            }

            class RealView {
                String notify;
                Reply reply;

                RealView() {
                    reply = new Reply();
                }

                class Reply {
                    int[] data;
                }
            }

            /**
             * Reset, Restore and Restart hold only a String and an int, so they need no
             * constructor; reply starts at 0 and notify at null.
             */
            class Reset {
                String notify;
                int reply;
            }

            class Latest60min {
                String notify;
                Reply reply;

                Latest60min() {
                    reply = new Reply();
                }
                class Reply {
                    int[] data;
                }
            }

            /**
             * Unlike the other commands, notify here is an int, and the status and report arrays
             * stay null until assigned.
             */
            class RelayOn {
                int notify;
                int reply;
                int[] status;
                int[] report;
            }

            class Restore {
                String notify;
                int reply;
            }

            class TimerSet {
                /**
                 * TimerSet is the only command whose notify is an object; it carries an int array,
                 * while the reply is a plain int.
                 */
                Notify notify;
                int reply;

                TimerSet() {
                    notify = new Notify();
                }

                class Notify {
                    int[] data;
                }
            }

            class Restart {
                String notify;
                int reply;
            }

            class MailAddress {
                /**
                 * MailAddress and WarningWatt take a String array as notify, which is null until
                 * set, and reply starts at 0.
                 */
                String[] notify;
                int reply;
            }

            class WarningWatt {
                String[] notify;
                int reply;
            }
        }
    }
}
