/*
 * Wires method-level local caching into Spring AOP. A LocalCacheManager bean is registered when
 * none exists and the property local-cache.enabled is absent or true. An interceptor hands each
 * matching call to that manager, and an advisor applies the interceptor to methods annotated with
 * Cacheable or DelCache. Each later bean is conditional on the bean before it.
 */
package shz.cache;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import shz.PRException;

@Configuration(proxyBeanMethods = false)
class CacheAutoConfiguration {

    @Bean
    @ConditionalOnProperty(name = "local-cache.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(LocalCacheManager.class)
    LocalCacheManager localCacheManager() {
        return new LocalCacheManager();
    }

    @Bean("localCacheAdvice")
    @ConditionalOnBean(LocalCacheManager.class)
    Advice localCacheAdvice(LocalCacheManager localCacheManager) {
        // The callback ignores its own argument and proceeds with the original invocation. Any
        // Throwable, checked ones included, is rethrown wrapped by PRException.of, since the
        // callback cannot declare it.
        return (MethodInterceptor) invocation -> localCacheManager.execute(invocation.getMethod(), invocation.getArguments(), args -> {
            try {
                return invocation.proceed();
            } catch (Throwable t) {
                throw PRException.of(t);
            }
        });
    }

    @Bean("localCacheAdvisor")
    @ConditionalOnBean(name = "localCacheAdvice")
    Advisor localCacheAdvisor(@Qualifier("localCacheAdvice") Advice localCacheAdvice) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression("@annotation(shz.cache.Cacheable) || @annotation(shz.cache.DelCache)");
        return new DefaultPointcutAdvisor(pointcut, localCacheAdvice);
    }
}
