/*
 * Static holder for the cloud settings and AWS client objects shared across the app; the three
 * string settings keep their placeholder text until assigned, and the client fields stay null
 * until something creates them.
 */
package com.callefen.android.wifismartmeter.awsiot;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.iotdata.AWSIotDataClient;

public class AwsIotCommon {
    public static String mCognitoPoolID = "NotYetSet";	// AWS Cognito identity pool ID
    public static String mCustomerEndpointID = "NotYetSet";	// AWS IoT endpoint
    public static String mThingName = "NotYetSet";	// AWS IoT thing name

    /**
     * Fixed region given to the Cognito credentials provider.
     */
    static final Regions MY_REGION = Regions.US_EAST_1;
    static String clientId;
    static AWSCredentials awsCredentials;
    static AWSIotDataClient iotDataClient;
    public static AWSIotMqttManager mqttManager;
    static CognitoCachingCredentialsProvider credentialsProvider;
}
