/*
 * Reports test results to a TestRail server. A Run collects Case objects through chained setters,
 * and submit then makes two POSTs: add_run creates a run holding the collected case ids, and the
 * returned run id is stored. add_results_for_cases then sends each case's status and comment to
 * that run. Bodies are built as JSON with Gson, and authentication uses an HTTP Basic header built
 * from the service username string. IO errors are printed and swallowed, so a run that fails to
 * open causes the report step to send nothing.
 */
package com.calrorel.testing;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calrorel.net.http.HttpTask;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/** Provides the API to the TestRail service
 *
 * This class provides an API to create runs and report the results of test cases.
 *
 */
public final class TestRail
{
    /** A class that represents a test run in TestRail */
    public static final class Run
    {
        /**
         * Cases are kept in insertion order; this one list supplies both the case ids for add_run
         * and the result bodies for add_results_for_cases.
         */
        private final List<Case> mCases = new ArrayList<>();
        private String mServiceUsername;
        private String mServiceUrl;
        private int mSuiteId;
        private int mProjectId;
        private int mAssignedTo;
        private boolean mIncludeAll;
        private String mTitle;
        /**
         * Zero means no run has been created on the server; reportCases checks this before it
         * sends anything.
         */
        private int mId = 0;

        public Run()
        {
            super();
            mProjectId = 0;
            mSuiteId = 0;
        }

        /** Add a new test case in this run */
        public Run addCase(final Case testCase)
        {
            mCases.add(testCase);
            return this;
        }

        /** Add a new test case in this run */
        public Run addCase(final int caseId, final int statusId, final String comment)
        {
            return addCase(new Case(caseId, statusId, comment));
        }

        /** Submit all cases to TestRail. */
        public Run submit()
        {
            // The order matters: openRun must set mId before reportCases, which uses it both as
            // its guard and as part of its URL.
            openRun();
            reportCases();

            return this;
        }

        /** Set the service to connect to */
        public Run setService(final String url, final String username)
        {
            // Endpoint names are appended directly to this URL with no separator added, so it must
            // already end where "add_run/" can follow.
            mServiceUrl = url;
            // The whole string is base64-encoded as the Basic credential, so it has to hold the
            // user:password pair that HTTP Basic authentication defines.
            mServiceUsername = username;

            return this;
        }

        /** Assign a project ID to this run */
        public Run setProject(final int id, final int suiteId, final boolean isAllInclusive)
        {
            // A project id of 0 counts as unset, and openRun then makes no request.
            mProjectId = id;
            mSuiteId = suiteId;
            mIncludeAll = isAllInclusive;

            return this;
        }

        /** Assign a user to this run */
        public Run assignTo(final int id)
        {
            mAssignedTo = id;

            return this;
        }

        /** Set the name of the run */
        public Run setTitle(final String title)
        {
            mTitle = title;

            return this;
        }

        private int[] getCaseIds()
        {
            // Ids are copied in list order, and duplicates are kept.
            final int[] ids = new int[mCases.size()];

            for (int i = 0; i < mCases.size(); i++)
            {
                ids[i] = mCases.get(i).caseId;
            }

            return ids;
        }

        private void openRun()
        {
            // All three settings are required; if any is missing, no request is made, mId stays 0,
            // and submit ends up doing nothing.
            if (mServiceUrl != null && mProjectId != 0 && mServiceUsername != null)
            {
                final String url = mServiceUrl + "add_run/" + mProjectId;

                final CreateRunArgs createRunArgs = new CreateRunArgs();

                // A null title leaves name null, which Gson leaves out of the JSON by default.
                if (mTitle != null)
                {
                	createRunArgs.name = mTitle;
                }

                if (mSuiteId != 0)
                {
                	createRunArgs.suite_id = mSuiteId;
                }

                if (mAssignedTo != 0)
                {
                	createRunArgs.assignedto_id = mAssignedTo;
                }

                createRunArgs.include_all = mIncludeAll;
                // Every added case id is listed, so when include_all is false the run contains
                // just these cases.
                createRunArgs.case_ids = getCaseIds();
                
                final String json = new Gson().toJson(createRunArgs);

                try
                {
                    final HttpTask.HttpRequestBase request = HttpTask.createPost(url, json)
                                                                .addHeader("Accept", "application/json")
                    															.addHeader("Content-type", "application/json");

                    // getBytes uses the platform default charset before the credential is
                    // base64-encoded.
                    request.addHeader("Authorization", "Basic " + Base64.encodeToString(mServiceUsername.getBytes(), Base64.NO_WRAP));
                    
                    final HttpTask.HttpResponse response = HttpTask.executeSync(request);
                    // Only the id field of the response JSON is mapped; other fields are ignored.
                    final CreateRunResponse serverResponse = HttpTask.getContentsAsJson(response, CreateRunResponse.class);
                    
                    // A non-zero id is what allows reportCases to run.
                    mId = serverResponse.id;
                    
                } catch (UnsupportedEncodingException e) {
                	// Errors are only printed; mId stays 0, so the following reportCases call
                	// sends nothing.
                	e.printStackTrace();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }

        private void reportCases()
        {
            if (mId != 0)
            {
                // The run id from openRun becomes part of the results URL.
                final String url = mServiceUrl + "add_results_for_cases/" + mId;
                // The case list is wrapped, not copied; Gson writes it as a "results" array of
                // objects with case_id, status_id and comment.
                final ReportCasesArgs reportCasesArgs = new ReportCasesArgs(mCases);

                final String json = new Gson().toJson(reportCasesArgs);

                try
                {
                    final HttpTask.HttpRequestBase request = HttpTask.createPost(url, json)
                    												.addHeader("Accept", "application/json")
                    												.addHeader("Content-type", "application/json");
                    
                    request.addHeader("Authorization", "Basic " + Base64.encodeToString(mServiceUsername.getBytes(), Base64.NO_WRAP));

                    // The response is not read, so the server's answer to the results has no
                    // effect here.
                    HttpTask.executeSync(request);
                    
                } catch (UnsupportedEncodingException e) {
                	e.printStackTrace();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }

        /**
         * Gson uses these field names as the JSON keys, which is why they are in snake_case.
         */
        private static final class CreateRunArgs implements Serializable {
        	public String name;
        	public Integer suite_id;
        	public Integer assignedto_id;
        	public boolean include_all;
        	public int[] case_ids;
        }
        
        private static final class ReportCasesArgs implements Serializable {
        	public List<Case> results;
        	
        	public ReportCasesArgs(List<Case> cases) {
        		results = cases;
        	}
        }
        
        private static final class CreateRunResponse {
        	public int id;
        }
    }

    /** A class that represents a test case in TestRail */
    public static final class Case implements Serializable
    {
    	/** A passed case */
    	public static final int STATUSID_PASSED = 1;

    	/** A blocked case */
    	public static final int STATUSID_BLOCKED = 2;

    	/** An untested case */
    	public static final int STATUSID_UNTESTED = 3;

    	/** This case should be redone */
    	public static final int STATUSID_RETEST = 4;

    	/** A failed case */
        public static final int STATUSID_FAILED = 5;

        /**
         * SerializedName gives the snake_case key expected in each results entry, while the Java
         * field keeps camelCase.
         */
        @SerializedName( "case_id" )
        public int caseId;
        
        @SerializedName( "status_id" )
        public int statusId;
        
        public String comment;

        /** Construct a new test case */
        public Case(final int id, final int status, final String logs)
        {
            caseId = id;
            statusId = status;
            comment = logs;
        }

        /** Construct a new test case */
        public Case(final int id, final int status)
        {
            // An empty comment is sent when none is given.
            this(id, status, "");
        }
    }
}
