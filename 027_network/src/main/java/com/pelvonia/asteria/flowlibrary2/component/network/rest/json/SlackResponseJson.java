package com.pelvonia.asteria.flowlibrary2.component.network.rest.json;

/**
 * Fields common to every Slack Web API response. Gson fills the snake_case fields by name.
 */
public class SlackResponseJson {
    /**
     * A Boolean wrapper, so ok stays null when the response has no ok field.
     */
    private Boolean ok;
    private String error;

    public Boolean getOk() {
        return ok;
    }

    public void setOk(Boolean ok) {
        this.ok = ok;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
