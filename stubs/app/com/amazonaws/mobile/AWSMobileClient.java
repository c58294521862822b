// Stand-in for the AWS Mobile Hub client: in-memory analytics, the real DynamoDB mapper on aws.dynamodb.endpoint.
package com.amazonaws.mobile;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

public class AWSMobileClient {

    private static AWSMobileClient sInstance;

    private final MobileAnalyticsManager mMobileAnalyticsManager = new MobileAnalyticsManager();

    public static synchronized AWSMobileClient defaultMobileClient() {
        if (sInstance == null) {
            sInstance = new AWSMobileClient();
        }
        return sInstance;
    }

    public MobileAnalyticsManager getMobileAnalyticsManager() {
        return mMobileAnalyticsManager;
    }

    /**
     * @return a mapper on the table service named by the system property aws.dynamodb.endpoint
     */
    public DynamoDBMapper getDynamoDBMapper() {
        AmazonDynamoDBClient client = new AmazonDynamoDBClient(new BasicAWSCredentials("local", "local"));
        client.setEndpoint(System.getProperty("aws.dynamodb.endpoint", "http://127.0.0.1:8000"));
        return DynamoDBMapper.builder().dynamoDBClient(client).build();
    }

    public void handleOnResume() {
        // No analytics session to resume: events are kept in memory.
    }

    public void handleOnPause() {
        // No analytics session to pause: events are kept in memory.
    }
}
