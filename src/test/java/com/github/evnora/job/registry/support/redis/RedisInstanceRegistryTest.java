/*
 * Checks the registry's HTTP routes end to end: each test posts InstanceInfo bodies through
 * TestRestTemplate, then reads instances back by name or through filtered lists. Before each test
 * the Redis key _MICRO_INSTANCES_ and the static consumer job-key set are both cleared, since each
 * outlives a single test. The helpers build a body and post it, asserting a 2xx reply, so a
 * refused call fails the test at that line.
 */
package com.github.evnora.job.registry.support.redis;

import com.github.evnora.job.core.http.model.request.InstanceInfo;
import com.github.evnora.job.core.http.model.request.InstanceInfo.InstanceStatus;
import com.github.evnora.job.core.http.model.request.InstanceInfo.InstanceType;
import com.github.evnora.job.core.http.model.request.InstanceInfos;
import com.github.evnora.job.registry.store.resource.RegistryResource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * RANDOM_PORT starts the full application on a real port, so requests go through the Jersey routes
 * and the Redis template the context provides.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RedisInstanceRegistryTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private RedisTemplate redisTemplate;

    @BeforeEach
    void clear() {
        // The key is written as a literal here, so it must match the one the registry stores
        // instances under, or state leaks between tests.
        redisTemplate.delete("_MICRO_INSTANCES_");
        // The set is static, so without this, keys from an earlier test would break exact checks
        // such as the one for job-d.
        RegistryResource.getCONSUMER_JOB_KEYS().clear();
    }

    @Test
    void registerKeepsInstancesAndOnlyConsumerJobKeys() {
        register("consumer-1", InstanceType.CONSUMER, 1L, "job-a", "job-b");
        // The scheduler also sends job-c, so the later check shows that only consumer keys reach
        // the shared set.
        register("scheduler-1", InstanceType.SCHEDULER, 1L, "job-c");

        InstanceInfo consumer = rest.getForObject("/registry/instance/consumer-1", InstanceInfo.class);
        assertThat(consumer.getInstanceType()).isEqualTo(InstanceType.CONSUMER);
        assertThat(consumer.getInstanceStatus()).isEqualTo(InstanceStatus.UP);
        assertThat(consumer.getJobKeys()).containsExactly("job-a", "job-b");
        // The body is read as a raw Map, so jobKeys arrives as a list; order is not asserted
        // because it comes from a set.
        Map<String, List<String>> jobKeys = rest.getForObject("/registry/job-key/get/all", Map.class);
        assertThat(jobKeys.get("jobKeys")).containsExactlyInAnyOrder("job-a", "job-b");
    }

    @Test
    void heartBeatUpdatesKnownInstanceAndRegistersUnknownOne() {
        register("consumer-1", InstanceType.CONSUMER, 1L);
        InstanceInfo beat = instance("consumer-1", InstanceType.CONSUMER, 5L);
        // The heartbeat carries DOWN and time 5, yet the later checks expect UP and 5: a heartbeat
        // for a known instance changes its heartbeat time but not its status.
        beat.setInstanceStatus(InstanceStatus.DOWN);
        post("/registry/sync-heart-beat", beat);
        // consumer-2 was never registered, so this heartbeat must register it, its job keys
        // included.
        post("/registry/sync-heart-beat", instance("consumer-2", InstanceType.CONSUMER, 7L, "job-d"));

        InstanceInfo known = rest.getForObject("/registry/instance/consumer-1", InstanceInfo.class);
        assertThat(known.getLastHeartBeatMilliseconds()).isEqualTo(5L);
        assertThat(known.getInstanceStatus()).isEqualTo(InstanceStatus.UP);
        assertThat(rest.getForObject("/registry/instance/consumer-2", InstanceInfo.class).getLastHeartBeatMilliseconds()).isEqualTo(7L);
        assertThat(RegistryResource.getCONSUMER_JOB_KEYS()).containsExactly("job-d");
    }

    @Test
    void concurrentHeartBeatsKeepEachOthersUpdates() throws InterruptedException {
        List<String> names = IntStream.range(0, 20).mapToObj(i -> "consumer-" + i).collect(Collectors.toList());
        names.forEach(name -> register(name, InstanceType.CONSUMER, 1L));
        ExecutorService executor = Executors.newFixedThreadPool(10);
        // Twenty instances get heartbeats from ten threads, and each must keep its own update; a
        // write for one instance must not overwrite another's.
        names.forEach(name -> executor.execute(() -> post("/registry/sync-heart-beat", instance(name, InstanceType.CONSUMER, 2L))));
        executor.shutdown();
        // A false result means a heartbeat was still running after 30 seconds. Assertions inside
        // the tasks fail only on worker threads, which JUnit does not see, so the read-back below
        // is what catches a lost update.
        assertThat(executor.awaitTermination(30, TimeUnit.SECONDS)).isTrue();

        names.forEach(name -> assertThat(rest.getForObject("/registry/instance/" + name, InstanceInfo.class)
                .getLastHeartBeatMilliseconds()).as(name).isEqualTo(2L));
    }

    @Test
    void downAndUpdateStatusSetTheStatus() {
        register("consumer-1", InstanceType.CONSUMER, 1L);

        // down takes the name in the path and no body; updateStatus below takes the status in the
        // path and the name as the body.
        post("/registry/down/consumer-1", null);
        assertThat(rest.getForObject("/registry/instance/consumer-1", InstanceInfo.class).getInstanceStatus()).isEqualTo(InstanceStatus.DOWN);
        post("/registry/updateStatus/UP", "consumer-1");
        assertThat(rest.getForObject("/registry/instance/consumer-1", InstanceInfo.class).getInstanceStatus()).isEqualTo(InstanceStatus.UP);
    }

    @Test
    void listsFilterByTypeAndStatus() {
        register("consumer-1", InstanceType.CONSUMER, 1L);
        register("consumer-2", InstanceType.CONSUMER, 1L);
        register("scheduler-1", InstanceType.SCHEDULER, 1L);
        post("/registry/down/consumer-2", null);

        assertThat(names("/registry/instance/get/all")).containsExactlyInAnyOrder("consumer-1", "consumer-2", "scheduler-1");
        assertThat(names("/registry/instance/get/CONSUMER")).containsExactlyInAnyOrder("consumer-1", "consumer-2");
        // Both filters apply together: only consumer-2 is down, and no scheduler is down, so the
        // last list is empty rather than an error.
        assertThat(names("/registry/instance/get/CONSUMER/DOWN")).containsExactly("consumer-2");
        assertThat(names("/registry/instance/get/SCHEDULER/DOWN")).isEmpty();
    }

    @Test
    void refusesEmptyNamesAndUnknownInstances() {
        // Refusals reach the client as 500, so these calls check the status directly instead of
        // using post, which demands 2xx.
        assertThat(rest.postForEntity("/registry/register", instance("", InstanceType.CONSUMER, 1L), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(rest.postForEntity("/registry/sync-heart-beat", instance(" ", InstanceType.CONSUMER, 1L), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(rest.postForEntity("/registry/down/unknown", null, String.class)
                .getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // None of the refused calls stored an instance.
        assertThat(rest.getForObject("/registry/instance/get/all", InstanceInfos.class).getInstanceInfos()).isEmpty();
    }

    private InstanceInfo instance(String name, InstanceType type, long heartBeat, String... jobKeys) {
        InstanceInfo instanceInfo = new InstanceInfo();
        instanceInfo.setInstanceName(name);
        instanceInfo.setInstanceType(type);
        instanceInfo.setInstanceStatus(InstanceStatus.UP);
        instanceInfo.setLastHeartBeatMilliseconds(heartBeat);
        // With no varargs, List.of gives an empty unmodifiable list, so an instance without job
        // keys sends an empty array.
        instanceInfo.setJobKeys(List.of(jobKeys));
        return instanceInfo;
    }

    private void register(String name, InstanceType type, long heartBeat, String... jobKeys) {
        post("/registry/register", instance(name, type, heartBeat, jobKeys));
    }

    private void post(String path, Object body) {
        ResponseEntity<String> response = rest.postForEntity(path, body, String.class);
        // as(path) labels a failure with the route, which tells apart the several posts in one
        // test.
        assertThat(response.getStatusCode().is2xxSuccessful()).as(path).isTrue();
    }

    private List<String> names(String path) {
        return rest.getForObject(path, InstanceInfos.class).getInstanceInfos().stream()
                .map(InstanceInfo::getInstanceName).collect(Collectors.toList());
    }
}
