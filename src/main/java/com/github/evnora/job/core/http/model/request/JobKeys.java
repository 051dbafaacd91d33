package com.github.evnora.job.core.http.model.request;

import java.util.Set;

/**
 * The job keys that the registered consumers serve.
 */
@lombok.Data
@lombok.AllArgsConstructor
public class JobKeys {

    private Set<String> jobKeys;
}
