package com.github.evnora.job.core.http.model.request;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of {@link InstanceInfo}.
 */
@lombok.Data
public class InstanceInfos {

    private List<InstanceInfo> instanceInfos = new ArrayList<>();
}
