/*
 * What HttpTask's background step hands to onPostExecute: the response and the callback's result.
 */
package com.calrorel.net.http;

public class HttpTaskExecuteResult<T>
{
    public final HttpTask.HttpResponse response;
    public final T result;

    public HttpTaskExecuteResult(HttpTask.HttpResponse response, T result) {
        this.response = response;
        this.result = result;
    }
}
